package com.cyteto.v20.cache.data;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.Iterator;
import java.util.Set;

/**
 * Implementation to hold document data as an array of values
 * in the order of the document template's fields.
 */
public class FastDocumentData extends AbstractDocumentData {


  private Value[] data;

  public FastDocumentData(boolean exists) {
    super(exists);
  }

  private Iterable<NamedValue> getValues(DocumentTemplate template) {
    // A deleted entry has no values and yields null, so copying it back would fail.
    return exists ? new DocumentDataIterable(template) : null;
  }

  /**
   * Pairs template names in order with array slots; it is its own iterator, so it can be walked
   * once only.
   */
  class DocumentDataIterable implements Iterable<NamedValue>, Iterator<NamedValue> {

    private Iterator<String> iterator;
    private int index = 0;

    public DocumentDataIterable(DocumentTemplate template) {
      iterator = template.getNames();
    }

    @Override
    public Iterator<NamedValue> iterator() {
      return this;
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public NamedValue next() {
      String name = iterator.next();
      return new NamedValue(name, data[index++]);
    }

    @Override
    public void remove() {
    }
  }

  @Override
  protected void copyValuesToDocument(Document document) {

    for( NamedValue value : getValues(document.getTemplate() ) ) {
      document.set(value.getName(), createCopy( value.getValue() ));
    }
  }

  @Override
  protected void storeValuesInCache(Document document, Set<String> changedFields) {

    DocumentTemplate template = document.getTemplate();
    int index = 0;

    // Initialize the array
    if( changedFields == null || data == null ) {
      // With changed fields an existing array is updated in place; if there is none yet, all
      // fields are stored.
      data = new Value[ template.size() ];
      changedFields = null;
    }

    // Copy the actual data
    for( Iterator<String> i = template.getNames(); i.hasNext(); ) {

      String name = i.next();
      Value value = null;
      if( document.has(name) ) {
        value = document.get(name);
      }
      else {
        // Non-existent values cached as null values
        value = new Value(template.getType(name));
      }

      // Slots of unchanged fields keep their earlier cached value.
      if( changedFields==null || changedFields.contains(name) ) {
        data[index] = createCopy(value);
      }
      index++;
    }
  }

}
