/*
 * Extends View with a second document held only in memory, so a view can show extra fields, such
 * as a computed caption, next to the fields of its own document. Each per-field accessor first
 * checks whether the extra document has the name and, if so, answers from it; otherwise it falls
 * back to View. updateCaption creates the extra document when none is set, and it runs from both
 * constructors and after each redisplay, so the document is normally in place before other calls.
 * Snapshots, validity, field names and the overview list cover both documents.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.DocumentSnapshot;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedSorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds a second hidden Document object to the document buffer.
 */
public class Gui5StandardView extends View {
  
  
  /**
   * Extra in-memory document; in every per-field accessor below, its fields take precedence over
   * same-named fields of the view's document.
   */
  private Document nonPersistentDocument;

  
  public Gui5StandardView( Application application, Gui5Ref ref) {
    super( application, ref);
    // Creates the extra document right away and fills in its caption.
    updateCaption();
  }
  
  
  public Gui5StandardView( Document document) {
    super( document);
    updateCaption();
  }
  
  
  @Override
  public void redisplay( boolean reloadEditLists) {
    super.redisplay( reloadEditLists);
    // Recomputes the caption after the reload, because the document's caption may have changed.
    updateCaption();
  }
  
  
  private void updateCaption() {
    Document document = getDocument(); 
    Document nonPersistentDocument = getNonPersistentDocument();
    // The extra document is created only when none is set, normally on the first call from a
    // constructor; a document installed through setNonPersistentDocument is kept.
    if ( nonPersistentDocument == null) {
      setNonPersistentDocument( new Document( application));
      nonPersistentDocument = getNonPersistentDocument();
    }
    // When the document has its own _caption, it is left to supply it; otherwise the result of
    // getCaption( false) is stored in the extra document, where getFieldValue looks first.
    if ( !document.has( "_caption")) {
      String caption = document.getCaption( false);
      nonPersistentDocument.set( "_caption", new Value( caption)); 
    }    
  }
  
  
  /**
   * Returns a reference to a second non-persistent document which is used
   * as visual display, instead of the normal document. This document's values
   * are not submitted to the database
   */
  public Document getNonPersistentDocument() {
    return nonPersistentDocument;
  }
  
  
  /**
   * Installs the non-persistent dummy document. It will be used as visual 
   * display, instead of the normal document. The non-persistent 
   * document's values are not submitted to the database
   */
  public void setNonPersistentDocument( Document nonPersistentDocument) {
    this.nonPersistentDocument = nonPersistentDocument;
  }
  
  
  /**
   * Allows sub-classes to update fields display their enabled-status and
   * other attributes. 
   */
  protected void beforeSnapshot() {    
  }
  
  
  @Override
  public DocumentSnapshot makeSnapshot() {
    // With change checking off, no snapshot is taken and null is returned.
    if ( getCheckForChanges()) {
      // Runs the subclass hook first, so that any attribute changes it makes are captured in this
      // snapshot.
      beforeSnapshot();
      // A set drops names present in both documents, which getFieldNames lists twice.
      Set<String> displayFields = new HashSet<>();
      for ( String name: getFieldNames()) {
        displayFields.add( name);
      }
      return new DocumentSnapshot( getDocument(), nonPersistentDocument,
                                   displayFields);
    }
    else return null;
  }  
  
  
  @Override
  public Value getFieldValue( String name) {
    // The null check covers calls made before updateCaption has created the extra document.
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      return nonPersistentDocument.get( name);
    }
    else return super.getFieldValue( name);
  }
  
  
  @Override
  public Value getFieldProperty( String name, String property) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      return nonPersistentDocument.getProperty( name, property);
    }
    else {
      return super.getFieldProperty( name, property);
    }
  }
  
  
  @Override
  public Value getFieldProperty( String name, FieldProperty property) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      return nonPersistentDocument.getProperty( name, property);
    }
    else {
      return super.getFieldProperty( name, property);
    }
  }
  
  @Override
  public Value getProperty( String property) {
    // Requires the extra document to be set; a document-level property on it wins, and the view's
    // own value is used only when it returns null.
    Value value = nonPersistentDocument.getProperty( property);
    if ( value == null) {
      value = super.getProperty( property);
    }
    return value;
  }
  
  
  @Override
  public void setFieldValue( String name, Value value) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      nonPersistentDocument.set( name, value);
      // After the extra document is written, Migration.confirmValue is called for the field; the
      // view's own document is not touched.
      Migration.confirmValue( 
                              this, nonPersistentDocument, name, true);
    }
    else super.setFieldValue( name, value);
  }
  
  
  @Override
  public void validate() {
    super.validate();
    if ( nonPersistentDocument != null) {
      // Validates both documents; getValidity then merges their two results into one.
      nonPersistentDocument.validate();  
    }    
  }
  
  
  @Override
  public DocumentValidity getValidity() {
    if ( nonPersistentDocument == null) {
      return super.getValidity();
    }
    else {
      DocumentValidity validity = super.getValidity();
      DocumentValidity validity2 = nonPersistentDocument.getValidity();
      return new DocumentValidity( validity, validity2);
    }
  }
  
  
  @Override
  public Iterable<String> getFieldNames() {
    List<String> fieldNames = new ArrayList<>();
    // Names from the view's document come first, then those from the extra document; a name held
    // by both appears twice.
    J.addAll( fieldNames, getDocument().getNames());
    if ( nonPersistentDocument != null) {
      J.addAll( fieldNames, nonPersistentDocument.getNames());
    }
    return fieldNames;
  }
  
  
  @Override
  public boolean isDirty( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      // For these fields, dirty state comes from the stored value's hasChanged flag rather than
      // from View.
      return nonPersistentDocument.get( name).hasChanged();
    }
    else return super.isDirty( name);
  }
  
  
  @Override
  public LocalizeableObject getDisplayValue( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      return nonPersistentDocument.getDisplayValue( 
          nonPersistentDocument.getIndex( name));
    }
    else return super.getDisplayValue( name);
  }
  
  
  @Override
  public boolean isFieldEnabled( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      return nonPersistentDocument.isEnabled( name);
    }
    else {
      return super.isFieldEnabled( name);
    }
  }

  
  @Override
  public boolean isNullAllowed( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      // A field of the extra document accepts null exactly when it is not marked required.
      return !nonPersistentDocument.isRequired( name);
    }
    else {
      return super.isNullAllowed( name);
    }
  }
  
  
  @Override
  public boolean hasOptions( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      boolean hasOptions = 
          new DocumentBasedField( nonPersistentDocument, name).hasValueSelection();
      // When the field has no value selection, a field component with a collection or a query
      // still counts as offering options.
      if ( !hasOptions) {
        FieldComponent fieldComponent = getFieldComponentImpl( name);
        if ( fieldComponent != null) {
          if ( J.notNull( fieldComponent.getCollection())
              || J.notNull( fieldComponent.getQuery())) {
            hasOptions = true;
          }
        }  
      }
      return hasOptions;
    }
    else return super.hasOptions( name);
  }
  
  
  @Override
  public ListStyle getListStyle( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      ListStyle listStyle = 
          new DocumentBasedField( nonPersistentDocument, name).getListStyle();
      FieldComponent c = getFieldComponentImpl( name);
      if ( c != null) {
        ListStyle liS = c.getListStyle();
        // A list style set on the field component overrides the one derived from the field.
        if ( liS != null) listStyle = liS;
      }
      return listStyle;
    }
    else return super.getListStyle( name);
  }
  
  
  @Override
  public boolean hasField( String name) {
    // These two names always count as fields, whether or not either document holds them.
    if ( "_caption".equals( name) || "_localvalue".equals( name)) {
      return true;
    }
    else if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      return true;
    }
    else {
      return super.hasField( name);
    }
  }

  
  @Override
  public ValueList getOptions( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      FieldComponent fieldComponent = getFieldComponentImpl( name);
      DocumentField field =
          new DocumentBasedField( nonPersistentDocument, name);
      ValueList options =
          field.getAvailableValues( getDocument().getApplication(), 
                                    nonPersistentDocument, fieldComponent);
      // Options are sorted by their localized captions in the field's caption category; a null
      // list is returned unsorted.
      if ( options != null) {
        String captionCategory = field.getCaptionsCategory();
        Comparator<Value> sorting =
          new LocalizedSorting( application, captionCategory).getComparator( application);
        options.sort( sorting);
      }
      return options;
    }
    else return super.getOptions( name);
  }
  
  
  @Override
  public String getCaptionsCategory( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      FieldComponent c = getFieldComponentImpl( name);
      if ( c != null && c instanceof FieldComponent) {
        FieldComponent fieldComponent = c;
        String captionsCategory = fieldComponent.getCaptionsCategory();
        // A non-empty caption category on the field component wins over the field's own category.
        if ( J.notEmpty( captionsCategory)) return captionsCategory;
      }
      return new DocumentBasedField( nonPersistentDocument, name).getCaptionsCategory();
    }
    else return super.getCaptionsCategory( name);
  }
  
  
  @Override
  public DocumentField getDocumentField( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      return nonPersistentDocument.getField( name);
    }
    else {
      return super.getDocumentField( name);
    }
  }
  
  
  @Override
  public DocumentTemplate getTemplate( String name) {
    if ( nonPersistentDocument != null && nonPersistentDocument.has( name)) {
      // Every field of the extra document reports the extra document's template.
      return nonPersistentDocument.getTemplate();
    }
    else return super.getTemplate( name);
  }
  
  
  /**
   * @return  Returns the names of those fields that should appear in the
   *          document's overview tab.
   *          This method may return null, if no fields should be displayed. 
   */
  public Set<String> getOverviewFieldNames() {
    // Scans both documents for collection-typed fields whose ShowAsOverview property is true; a
    // null document contributes nothing, because its length is taken as zero.
    Set<String> list = new HashSet<>();
    Document documents[] = new Document[] { getDocument(), nonPersistentDocument};
    for ( Document document: documents) {
      int length = (document != null) ? document.size() : 0;
      for ( int i=0; i<length; i++) {
        if ( document.getType( i) == Value.COLLECTION) {
          Value showAsOverview = document.getProperty( i, "ShowAsOverview");
          if ( J.notNull( showAsOverview) && showAsOverview.booleanValue()) {          
            list.add( document.getName( i));
          }
        }
      }
    }
    // An empty result is turned into null, so callers must check for null rather than for
    // emptiness.
    return list.size() > 0 ? list : null;  
  }
  
}
