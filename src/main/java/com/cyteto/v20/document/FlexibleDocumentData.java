/*
 * Holds a document's fields as an ordered list of entries, plus document-level properties and an
 * optional template that supplies fallback properties and general access rights. Fields are
 * addressed either by position or by name. Name lookups go through find, which reads a
 * name-to-position map built lazily from the list. Each add, remove and move calls dirty to drop
 * that map and the cached key positions, so the next lookup rebuilds them from the current order.
 * Copies come from the copying constructor, which duplicate uses, and which wraps each entry in a
 * new FlexibleEntry.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.document.data.DocumentEntry;
import com.cyteto.v20.document.data.FlexibleEntry;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FlexibleDocumentData extends DocumentData {


  private static final long serialVersionUID = 1L;
  /**
   * Field order defines the index used by all int-based accessors; a field's position shifts when
   * an earlier field is removed or moved.
   */
  private List<DocumentEntry> entries = new ArrayList<DocumentEntry>();
  /**
   * Document-level properties; getProperty falls back to the template only when a key is absent
   * here.
   */
  private Map<String,Value> properties = new HashMap<String,Value>();

  /**
   * Cached positions of key entries, null when stale; rebuilt by getKeyIndexes.
   */
  private List<Integer> keyIndexes;
  /**
   * Cached name-to-position map, null when stale; rebuilt by getIndexes and read by find.
   */
  private Map<String, Integer> indexes;

  // TODO: Don't serialize!
  private GeneralAccessRights generalAccessRights;
  private CreateAccessRights createAccessRights;

  private boolean useAccessRights;


  public FlexibleDocumentData(
    boolean useAccessRights,
    IndividualAccessRights accessRights,
    GeneralAccessRights generalAccessRights,
    CreateAccessRights createAccessRights,
    String clientId
  ) {

    // The superclass keeps the individual access rights and the client id; the remaining rights
    // and the flag are kept here.
    super(
      accessRights,
      clientId
    );

    this.useAccessRights = useAccessRights;
    this.generalAccessRights = generalAccessRights;
    this.createAccessRights = createAccessRights;

  }


  public FlexibleDocumentData(
    DocumentData newData, byte copyMode
  ) throws EarlyLoadException {
    // No old data to compare against, and changed values may be overwritten.
    this( newData, copyMode, null, true );
  }
  public FlexibleDocumentData(
    DocumentData newData, byte copyMode,
    DocumentData oldData,
    boolean overwriteChangedValues
  ) throws EarlyLoadException {

    // Access settings come from newData; when newData is a FlexibleDocumentData, its general
    // access rights may already have been filled from its template by getGeneralAccessRights.
    this(
      newData.getUseAccessRights(),
      newData.getAccessRights(),
      newData.getGeneralAccessRights(),
      newData.getCreateAccessRights(),
      newData.getClientId()
    );

    // The template is shared, not copied, so both objects refer to the same template instance.
    this.template = newData.getTemplate();
    // For a FlexibleDocumentData source with a template this is the merged map, so template
    // properties become local values of the copy; when it is null, the empty map from the field
    // initializer is kept.
    Map<String,Value> originalProperties = newData.getProperties();
    if ( originalProperties != null ) {
      // A new map, so setProperty and removeProperty on the copy leave the source's map unchanged.
      this.properties = new HashMap<String,Value>( originalProperties );
    }

    int index = 0;
    // The index map is built alongside the list here, so the first lookup needs no rebuild;
    // keyIndexes stays null and is computed on first use.
    indexes = new HashMap<String, Integer>();

    Iterator<DocumentEntry> i = newData.getEntries();
    while ( i.hasNext() ) {
      DocumentEntry newEntry = i.next();
      DocumentEntry oldEntry = null;
      String field = newEntry.getName();
      // An old entry is paired by field name, not by position, so a reordered oldData still
      // matches; with oldData null every entry is built without an old counterpart.
      if ( oldData != null && oldData.has( field ) ) {
        oldEntry = oldData.getEntry( field );
      }
      DocumentEntry createdEntry = new FlexibleEntry(
        newEntry, oldEntry, copyMode, overwriteChangedValues
      );
      entries.add( createdEntry );
      // With duplicate names, the later position overwrites the earlier one in the map.
      indexes.put( createdEntry.getName(), index );
      ++index;
    }
  }




  @Override
  public int size() {
    return entries.size();
  }



  @Override
  public boolean has( String field ) {
    // Never throws, because find is asked to return -1 on a miss.
    return find( field, false ) != -1;
  }

  /**
   * Returns the field's position or -1; with exceptionIfNotFound true a miss throws instead. The
   * message names the field and, with a template, prefixes the template type, so field amount in a
   * template of type T reads T.amount.
   */
  private int find( String field, boolean exceptionIfNotFound ) {
    // getIndexes rebuilds the map first if a structural change cleared it.
    Integer index = getIndexes().get( field );
    if ( index == null && exceptionIfNotFound ) {
      String where = null;
      if ( template == null ) {
        where = field;
      } else {
        where = template.getType() + "." + field;
      }
      throw new BsmRuntimeException(
        Phrase.notFound( Loc.name( field ).append( " (" + where + ")")  )
      );
    }
    return index == null ? -1 : index;
  }


  @Override
  public boolean has( int index ) {
    if ( index < entries.size() ) {
      return true;
    }
    return false;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getI(int)
   */
  @Override
  public Value getI( int index ) throws EarlyLoadException {
    // Out-of-range indexes throw from List.get rather than returning null.
    DocumentEntry e = entries.get( index );
    return e.value();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getS(java.lang.String)
   */
  @Override
  public Value getS( String field ) throws EarlyLoadException {
    // Unlike the other name-based accessors, a missing field yields null here rather than an
    // exception.
    int index = find( field, false );
    if ( index != -1 ) {
      DocumentEntry e = entries.get( index );
      return e.value();
    }
    return null;  // TODO: Exception if not found!
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getName(int)
   */
  @Override
  public String getName( int index ) {
    return entries.get( index ).getName();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getIndex(java.lang.String)
   */
  @Override
  public int getIndex( String name ) {
    // Returns -1 for an unknown name.
    return find( name, false );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getProperty(java.lang.String)
   */
  @Override
  public Value getProperty( String property ) {
    // A local value hides the template's value; a null stored locally counts as absent and falls
    // through to the template.
    Value result = properties.get( property );
    if ( result == null && template != null ) {
      result = template.getProperty( property );
    }
    return result;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#setProperty(java.lang.String, com.cyteto.v20.document.Value)
   */
  @Override
  public void setProperty( String property, Value value ) {
    properties.put( property, value );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#removeProperty(java.lang.String)
   */
  @Override
  public void removeProperty( String property ) {
    properties.remove( property );
  }


  @Override
  public Map<String, Value> getProperties() {
    // Without a template the live map is returned. With one, a merged copy is returned in which
    // local values override template ones, matching the precedence in getProperty.
    Map<String,Value> result = properties;
    if ( template != null && template.getProperties() != null ) {
      result = new HashMap<String,Value>( template.getProperties() );
      result.putAll(  properties );
    }
    return result;
  }


  @Override
  public void setProperties( Map<String, Value> properties ) {
    // Stores the given map reference itself, so later changes to the passed map show through here.
    this.properties = properties;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getProperty(int, java.lang.String)
   */
  @Override
  public Value getProperty( int index, String property ) {
    // An index at or past the end yields null instead of throwing; the template is consulted only
    // if it has a value for the entry's name.
    Value result = null;
    DocumentEntry entry = null;
    if ( entries.size() > index ) {
      entry = entries.get( index );
      result = entry.getProperty( property );
      if ( result == null && template != null && template.hasValue(entry.getName()) ) {
        result = template.getField(entry.getName()).getProperty( property );
      }
    }
    return result;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getProperty(java.lang.String, java.lang.String)
   */
  @Override
  public Value getProperty( String field, String property ) {
    Value result = null;
    // Unlike the index variant, an unknown field throws through find.
    DocumentEntry entry = entries.get( find( field, true ) );
    result = entry.getProperty( property );
    if ( result == null && template != null && template.hasValue(field) ) {
      result = template.getField(field).getProperty( property );
    }
    return result;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#setIProperty(int, java.lang.String, com.cyteto.v20.document.Value)
   */
  @Override
  public void setIProperty( int index, String property, Value value ) {
    DocumentEntry entry = entries.get( index );
    entry.setProperty( property, value );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#setSProperty(java.lang.String, java.lang.String, com.cyteto.v20.document.Value)
   */
  @Override
  public void setSProperty(
    String field, String property, Value value
  ) {
    // An unknown field name throws through find; no entry is created.
    DocumentEntry entry = entries.get( find( field, true ) );
    entry.setProperty( property, value );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#removeProperty(int, java.lang.String)
   */
  @Override
  public void removeProperty( int index, String property ) {
    DocumentEntry entry = entries.get( index );
    entry.removeProperty( property );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#removeProperty(java.lang.String, java.lang.String)
   */
  @Override
  public void removeProperty( String field, String property ) {
    DocumentEntry entry = entries.get( find( field, true ) );
    entry.removeProperty( property );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getSProperties(java.lang.String)
   */
  @Override
  public Map<String, Value> getSProperties( String field ) {
    DocumentEntry entry = entries.get( find( field, true ) );
    // No template values are merged in here, unlike getProperty(field, property).
    return entry.properties();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getIProperties(int)
   */
  @Override
  public Map<String, Value> getIProperties( int index ) {
    DocumentEntry entry = entries.get( index );
    return entry.properties();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getTemplate()
   */
  @Override
  public DocumentTemplate getTemplate() {
    return template;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#setTemplate(com.cyteto.v20.document.template.DocumentTemplate)
   */
  @Override
  public void setTemplate( DocumentTemplate template ) {
    // Changing the template does not clear the cached general access rights, which keep whatever
    // getGeneralAccessRights stored earlier.
    this.template = template;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#unlink()
   */
  @Override
  public void unlink() {
    template = null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#link(com.cyteto.v20.document.template.DocumentTemplate)
   */
  @Override
  public void link( DocumentTemplate template ) {
    this.template = template;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#isIKey(int)
   */
  @Override
  public boolean isIKey( int index ) {
    DocumentEntry entry = entries.get( index );
    return entry.isKey();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#isSKey(java.lang.String)
   */
  @Override
  public boolean isSKey( String field ) {
    DocumentEntry entry = entries.get( find( field, true ) );
    return entry.isKey();
  }


  @Override
  public boolean isPersistent( int index ) {
    DocumentEntry entry = entries.get( index );
    return entry.isPersistent();
  }

  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getIType(int)
   */
  @Override
  public byte getIType( int index ) {
    DocumentEntry entry = entries.get( index );
    return entry.value().getType();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getSType(java.lang.String)
   */
  @Override
  public byte getSType( String field ) {
    DocumentEntry entry = entries.get( find( field, true ) );
    return entry.value().getType();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#add(java.lang.String, com.cyteto.v20.document.Value, boolean, boolean)
   */
  @Override
  public void add( String name, Value value, boolean isKey, boolean isPersistent ) {
    // The new entry goes to the end, so its index is the previous size. A name already present is
    // not rejected; after the rebuild, name lookups resolve to the later entry.
    FlexibleEntry entry = new FlexibleEntry( name, isKey, isPersistent, value, null );
    entries.add( entry );
    // Clears both caches so that positions and key flags are recomputed on next use.
    dirty();
  }


  /**
   * Must follow every change to the membership or order of entries; otherwise find would return
   * stale positions.
   */
  private void dirty() {
    keyIndexes = null;
    indexes = null;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#remove(int)
   */
  @Override
  public void remove( int index ) {
    // Later fields shift down by one, which is why the caches are cleared.
    entries.remove( index );
    dirty();
  }


  public void remove( String field ) {
    // An unknown name throws here rather than being ignored.
    entries.remove( find( field, true ) );
    dirty();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#move(java.lang.String, java.lang.String)
   */
  @Override
  public void move( String field, String target ) {

    // Both lookups return -1 on a miss; the checks below turn that into an exception only when a
    // target is given.
    int index = find( field, false );
    // With target null, the field is moved to position 0, the front.
    int targetIndex = 0;
    if ( target != null ) {
      targetIndex = find( target, false );
      if ( index == -1 ) {
        throw new RuntimeException(
          "Cannot move '" + field + "' to '" +
            target + "', reason: Field '" + field + "' does not exists."
        );
      }
      if ( targetIndex == -1 ) {
        throw new RuntimeException(
          "Cannot move '" + field + "' to '" +
            target + "', reason: Field '" + target + "' does not exists."
        );
      }
      // The slot right after target: moving a to b in [a, b, c] passes index 0 and target index 2
      // to moveBefore.
      ++targetIndex;
    }
    if ( targetIndex > entries.size() ) {
      entries.add( entries.remove( index ) );
    } else {
      CollectionUtils.moveBefore( entries, index, targetIndex );
    }
    dirty();
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#duplicate(byte, com.cyteto.v20.document.DocumentData, boolean)
   */
  @Override
  public DocumentData duplicate(
    byte copyMode, DocumentData originalData, boolean overwriteChangedValues
  ) throws EarlyLoadException {
    // Builds the copy from this object's current entries and pairs them with originalData by name.
    return new FlexibleDocumentData(
      this, copyMode, originalData, overwriteChangedValues
    );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#expand(com.cyteto.v20.document.DocumentData)
   */
  @Override
  public void expand( DocumentData loadedData ) {
    throw new NullPointerException(
      "Assertion failed: expand is not implemented in FlexibleDocumentData"
    );
  }


  @Override
  public boolean isEarlyLoad() {
    // Reports false regardless of state.
    return false;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getKeyIndexes()
   */
  @Override
  public List<Integer> getKeyIndexes() {

    // Example: with three fields where positions 0 and 2 are keys, the result is [0, 2].
    if ( keyIndexes == null ) {
      ArrayList<Integer> keyIndexesLocal = new ArrayList<Integer>();
      for ( int i=0; i<entries.size(); ++i ) {
        if ( entries.get( i ).isKey() ) {
          keyIndexesLocal.add( new Integer( i ) );
        }
      }
      keyIndexes = keyIndexesLocal;  // TODO: Thread Safe!!
    }

    return keyIndexes;
  }


  public Map<String,Integer> getIndexes() {

    // Example: fields [id, name] give {id=0, name=1}; if name appeared again at position 2, the
    // map would hold name=2.
    if ( indexes == null ) {
      HashMap<String,Integer> indexesLocal = new HashMap<String,Integer>();
      for ( int i=0; i<entries.size(); ++i ) {
        indexesLocal.put( entries.get( i ).getName(), i );
      }
      indexes = indexesLocal;  // TODO: Thread Safe!!
    }

    return indexes;
  }


  @Override
  public FieldProperties getFieldProperties( int index ) {
    // Returns the entry itself, not a copy.
    return entries.get( index );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getGeneralAccessRights()
   */
  @Override
  public GeneralAccessRights getGeneralAccessRights() {
    // The template's rights are stored in the field on the first call; after that the field is
    // non-null, and later template changes are not picked up.
    if ( generalAccessRights == null && template != null ) {
      generalAccessRights = template.getGeneralAccessRights();
    }
    return generalAccessRights;
  }


  public void setGeneralAccessRights(
    GeneralAccessRights generalAccessRights
  ) {
    this.generalAccessRights = generalAccessRights;
  }


  @Override
  public CreateAccessRights getCreateAccessRights() {
    // No template fallback here, unlike the general access rights.
    return createAccessRights;
  }


  public void setCreateAccessRights(
    CreateAccessRights createAccessRights
  ) {
    this.createAccessRights = createAccessRights;
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getUseAccessRights()
   */
  @Override
  public boolean getUseAccessRights() {
    return useAccessRights;
  }


  public void setUseAccessRights( boolean useAccessRights ) {
    this.useAccessRights = useAccessRights;
  }



  @Override
  public String toString() {
    // Header lines come first, then the fields, one per line.
    StringList result = new StringList( "\n" );
    result.add( "FlexibleDocumentData" );
    result.add( "  Template: " + template );
    result.add( "  UseAccessRights: " + useAccessRights );
    result.add( "  CreateAccessRights: " + createAccessRights );
    result.add( "  GeneralAccessRights: " + generalAccessRights );
    result.add( "  Properties: " + properties );
    result.add( "  Entries: " + new StringList( entries, "\n" ) );
    return result.toString();
  }



  /**
   * Read-only view yielding entry names in list order; remove throws.
   */
  private class FieldNamesIterator implements Iterator<String> {

    Iterator<DocumentEntry> iterator;

    public FieldNamesIterator( List<DocumentEntry> entries ) {
      this.iterator = entries.iterator();
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public String next() {
      return iterator.next().getName();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }
  /**
   * Exposes entries in list order but refuses remove, so an entry can't be dropped without dirty
   * being called.
   */
  private class FieldIterator implements Iterator<DocumentEntry> {

    Iterator<DocumentEntry> iterator;

    public FieldIterator( List<DocumentEntry> entries ) {
      this.iterator = entries.iterator();
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public DocumentEntry next() {
      return iterator.next();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getNames()
   */
  @Override
  public Iterator<String> getNames() {
    // The iterator walks the live list; adding or removing fields during iteration makes the
    // ArrayList iterator fail.
    return new FieldNamesIterator( entries );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getEntries()
   */
  @Override
  public Iterator<DocumentEntry> getEntries() {
    return new FieldIterator( entries );
  }


  /* (non-Javadoc)
   * @see com.cyteto.v20.document.DocumentData#getEntry(java.lang.String)
   */
  @Override
  public DocumentEntry getEntry( String name ) {
    // Returns null for an unknown name instead of throwing.
    int index = find( name, false );
    if ( index == -1 ) {
      return null;
    }
    return entries.get( index );
  }



}
