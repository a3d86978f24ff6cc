package com.cyteto.v20.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SelectedValues;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.Nullable;
import com.cyteto.v20.util.time.PureDate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * List of Values.
 */
public class ValueList
  extends Object
  implements Iterable<Value>, Nullable, QueryIterator, Serializable {

  // ------------------------------------------------------------------------
  // Constants
  // ------------------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  /**
   * Marks how to act when compare with a collection (or add to it).
   * 
   * @see #add( Value, byte )
   */
  public static final byte DISCARD_DUPLICATE = 1;

  /**
   * Marks how to act when compare with a collection (or add to it).
   * 
   * @see #add( Value, byte )
   */
  public static final byte OVERWRITE_DUPLICATE = 2;

  /**
   * Marks how to act when compare with a collection (or add to it).
   * 
   * @see #add( Value, byte )
   */
  public static final byte ADD_DUPLICATE = 3;

  // ------------------------------------------------------------------------
  // Fields
  // ------------------------------------------------------------------------

  /**
   * List of values.
   */
  protected List<Value> values1;

  /**
   * True if the contents have changed sinc the last serialization.
   */
  protected boolean changed = true;

  /**
   * Default type code the values should have if possible. Defaults to -1.
   */
  protected byte defaultType = -1;

  /**
   * Bitset used to save selection state.
   */
  protected SelectedValues selected = new SelectedValues();

  // ------------------------------------------------------------------------
  // Constructors
  // ------------------------------------------------------------------------

  /**
   * Construction of an empty collection. The application is not used.
   * 
   * @param application Valid application.
   */
  public ValueList( final Application application ) {
    // The application is ignored; this gives the same empty list as the no-argument constructor.
    this();
  }

  /**
   * Construction of an empty collection. The document is not used.
   * 
   * @param document Document.
   */
  public ValueList( final Document document ) {
    this();
  }

  /**
   * Construction from a collection of objects, each converted into a value by
   * the adapter.
   *
   * @param source
   * @param adapter
   */
  public ValueList( final Collection<?> source,
    final ObjectToValueAdapter adapter ) {

      this();
      addAll( source, adapter );
  }
  
  /**
   * Adds many elements
   *
   * @param source
   * @param adapter
   */
  public void addAll( final Collection<?> source,
    final ObjectToValueAdapter adapter ) {

    for( Iterator<?> i = source.iterator(); i.hasNext(); ) {
      add( adapter.getValue( i.next() ) );
    }
  }

  // ------------------------------------------------------------------------
  // Code
  // ------------------------------------------------------------------------

  /**
   * Construction of an empty collection.
   */
  public ValueList() {

    // empty
  }

  /**
   * Construction by using an original collection. The values will be shallow-
   * copied.
   * 
   * @param original Original collection. Must not be <code>null</code>.
   */
  public ValueList( final Collection<Value> original ) {

    this();
    addAll( original );
  }

  /**
   * Construction by using an original collection. The values will be copied.
   * 
   * @param original Original collection. Must not be <code>null</code>.
   */
  public ValueList( final ValueList original ) {

    this();
    // The entries are copied and the lifetime is carried over, but the selection state and the
    // changed flag are not.
    add( original, true );
    setLifetime( original.getLifetime() );
  }

  public ValueList( final DocumentList documents ) {

    this();
    addAll( documents );
  }

  public void addAll( final DocumentList documents ) {

    for( Document document : documents ) {
      add( document );
    }
  }


  /**
   * Adds an entry at the end of the collection.
   * 
   * @param value Value to add.
   */
  public void add( Value value ) {

    if( value == null ) {
      throw new NullPointerException( "Assertion failed: cannot add null to a collection." );
    }

    changed = true;

    // The backing list is created lazily on the first add and stays null while the list is empty
    // and untouched.
    List<Value>values = getValues( true );

    values.add( value );
    // The selection bitset is kept in step with the list; the new last entry starts unselected.
    selected.set( size(), size() - 1, false ); // add value
  }

  private List<Value> getValues( boolean autocreate ) {

    if( values1 == null && autocreate ) {
      values1 = new ArrayList<Value>();
    }

    return values1;
  }



  /**
   * Adds an entry at the end of the collection.
   * 
   * @param value Value to add.
   * @param duplicate Must be one of the following:
   * <br>&nbsp;<b>DISCARD_DUPLICATE</b> if a same value already exists it will be
   *                ignored
   * <br>&nbsp;<b>OVERWRITE_DUPLICATE</b> if a same value already exists it will
   *                be replaced at its position
   * <br>&nbsp;<b>ADD_DUPLICATE</b> add anyway
   */
  public void add( Value value,
    byte duplicate ) {

    if( value == null ) {
      throw new NullPointerException( "Assertion failed: cannot add null to a collection." );
    }

    if( duplicate == ADD_DUPLICATE ) {
      add( value );
      changed = true;
    } else {
      // Equality is decided by Value.equals through find; only the first match is replaced.
      int index = find( value );

      if( index != -1 ) {
        if( duplicate == OVERWRITE_DUPLICATE ) {
          remove( index );
          // The entry is removed and reinserted at the same index, so its position stays the same
          // but its selection is reset to unselected.
          add( index, value );

          changed = true;
        }
      } else {
        add( value );
        changed = true;
      }
    }
  }

  /**
   * Inserts an entry at a specified index of the collection.
   * 
   * @param index Index to insert the value at.
   * @param value Value to insert.
   */
  public void add( int index,
    Value value ) {

    if( value == null ) {
      throw new NullPointerException( "Assertion failed: cannot add null to a collection." );
    }

    changed = true;

    getValues( true ).add( index, value );

    // The selection bits after the index shift along with the entries.
    selected.insert( size(), index, false );
  }

  /**
   * Adds all entries of another collection to this one.
   * 
   * @param collection Collection to add to this one.
   * @param duplicate If true, <b>copies</b> of the values will be added,
   *                  otherwise the values will be shared.
   */
  public void add( ValueList collection,
    boolean duplicate ) {

    add( collection, duplicate, ADD_DUPLICATE );
  }

  /**
   * Adds all entries of another list.
   * 
   * @param original List to add.
   */
  public void addAll( final Collection<Value> original ) {

    for( Value value : original ) {
      add( value );
    }
  }

  /**
   * Adds all entries of another list.
   * 
   * @param original List to add.
   */
  public void addAll( final ValueList original ) {

    for( Value value : original ) {
      add( value );
    }
  }

  /**
   * Adds all entries of another collection to this one.
   * 
   * @param collection Collection to add to this one.
   * @param duplicate If true, <b>copies</b> of the values will be added,
   *                  otherwise the values will be shared.
   * @param duplicateMode Must be one of the following:
   * <br>&nbsp;<b>DISCARD_DUPLICATE</b> if a same value already exists it will be
   *                ignored
   * <br>&nbsp;<b>OVERWRITE_DUPLICATE</b> if a same value already exists it will
   *                be replaced at its position
   * <br>&nbsp;<b>ADD_DUPLICATE</b> add anyway
   */
  public void add( ValueList collection,
    boolean duplicate,
    byte duplicateMode ) {

    if( collection == null ) {
      return;
    }

    for( int i = 0; i < collection.size(); i++ ) {
      if( duplicate ) {
        // With duplicate set, each entry is copied through Value.create before being added, so the
        // lists do not share Value objects.
        add( Value.create( collection.get( i ) ), duplicateMode );
      } else {
        add( collection.get( i ), duplicateMode );
      }
    }
  }

  /**
   * Returns the value at the index specified.
   * 
   * @param index Index of the entry to return.
   * @return Value at that index.
   * @exception IndexOutOfBoundsException Thrown when <code>index</code> is less
   *              than zero or greater or equal to <code>size()</code>.
   */
  public Value get( final int index ) {

    List<Value> values = getValues( false );

    if( values == null ) {
      // An empty list with no backing storage throws the same way as an index out of range.
      throw new ArrayIndexOutOfBoundsException( index );
    }

    return values.get( index );
  }

  /**
   * Returns the index of the first occurence of the specified object in this
   * collection.
   * 
   * @param value Object that should be checked for.
   * @return Index of the first occurence of the object or -1, if the object is
   *         not part of this collection.
   */
  public int getIndex( final Value value ) {

    List<Value> values = getValues( false );

    if( values != null ) {
      for( int i = 0; i < values.size(); i++ ) {
        if( get( i ).equals( value ) ) {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Returns the number of entries in the collection.
   * 
   * @return Current size of the collection.
   */
  public int size() {

    List<Value> values2 = getValues( false );

    return ( values2 == null ) ? 0
    : values2.size();
  }

  /**
   * Sort method. Requires an application for string comparison.
   * 
   * @param application Application where the string compare method can be
   *                    accessed, and taken from. Must not be <code>null</code>.
   */
  public void sort( Application application ) {

    sort( new ValueComparator( application ) );
  }

  /**
   * Sort method. Sorts the entries in their natural order.
   */
  public void sort() {

    if( values1 != null ) {
      // The sort works on an array copy, then replaces the backing list. The selection bits are
      // reordered to follow their entries.
      List<Value> before = values1;
      Value[] sorted = values1.toArray( new Value[values1.size()] );
      // This sorts by Value's natural order and needs Value to be Comparable.
      Arrays.sort( sorted );
      values1 = new ArrayList<Value>( Arrays.asList( sorted ) );
      reorderSelection( before, sorted );
    }
  }

  /**
   * Sort method using a comparator.
   * 
   * @param comparator used to compare entries.
   */
  public void sort( Comparator<Value> comparator ) {

    if( values1 != null ) {
      List<Value> before = values1;
      Value[] sorted = values1.toArray( new Value[values1.size()] );
      Arrays.sort( sorted, comparator );
      values1 = new ArrayList<Value>( Arrays.asList( sorted ) );
      reorderSelection( before, sorted );
    }
  }

  /**
   * Moves the selection bits to the new positions of their entries after a sort
   * and marks the list as changed.
   */
  private void reorderSelection( final List<Value> before, final Value[] sorted ) {

    // The old states of each entry object, in their old order.
    Map<Value, LinkedList<Boolean>> states = new IdentityHashMap<Value, LinkedList<Boolean>>();

    for( int k = 0; k < before.size(); k++ ) {
      LinkedList<Boolean> state = states.get( before.get( k ) );
      if( state == null ) {
        state = new LinkedList<Boolean>();
        states.put( before.get( k ), state );
      }
      state.add( isSelected( k ) );
    }

    selected.setAll( false );
    for( int j = 0; j < sorted.length; j++ ) {
      if( states.get( sorted[j] ).removeFirst() ) {
        selected.set( sorted.length, j, true );
      }
    }

    changed = true;
  }

  /**
   * Removes an entry from the list by index.
   * 
   * @param index Index of the entry to remove.
   * @return The entry removed.
   * @exception IndexOutOfBoundsException Thrown when <code>index</code> is less
   *              than zero or greater or equal to <code>size()</code>.
   */
  public Value remove( final int index ) {

    changed = true;

    List<Value> values = getValues( false );

    if( values == null ) {
      throw new ArrayIndexOutOfBoundsException( index );
    }

    Value value = values.remove( index );

    // The selection bits after the removed index shift down to match.
    selected.remove( size(), index );

    return value;
  }

  /**
   * Removes the first entry equal to the entry specified.
   * 
   * @param value Entry that will be removed.
   * @return true, if the entry could be found and was removed, false otherwise.
   */
  public boolean remove( final Value value ) {

    int index = find( value );

    if( index == -1 ) {
      return false;
    }

    remove( index );

    return true;
  }

  /**
   * Clears the collection.
   */
  public void clear() {

    changed = true;

    // The backing list is dropped rather than emptied, and every selection bit is reset.
    values1 = null;
    selected.setAll( false );
  }

  /**
   * Checks for the existence of a value using equals().
   */
  public boolean contains( final Value value ) {

    for( int i = 0; i < size(); i++ ) {
      if( get( i ).equals( value ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks for the existence of a value according to
   * compareTo( 0, value, caseSensitive ).
   */
  public boolean contains( final Value value,
    final boolean caseSensitive ) {

    for( int i = 0; i < size(); i++ ) {
      // Matches use compareTo with mode 0 instead of equals, so case sensitivity can be chosen.
      if( get( i ).compareTo( Value.EQUAL, value, caseSensitive ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks for the existence of this exact instance of a Value.
   */
  public boolean containsObject( final Value value ) {

    for( int i = 0; i < size(); i++ ) {
      if( get( i ) == value ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Gets the index of a specified value in the collection.
   */
  public int find( final Value value ) {

    return find( value, 0 );
  }

  /**
   * Gets the index of a specified value in the collection.
   */
  public int find( final Value value,
    final int start ) {

    for( int i = start; i < size(); i++ ) {
      if( get( i ).equals( value ) ) {
        return i;
      }
    }

    return -1;
  }

  /**
   * True, if the contents have changed sinc the last serialization.
   */
  public boolean hasChanged() {

    return changed;
  }

  /**
   * sets the change status
   */
  public void setChanged() {

    changed = true;
  }

  /**
   * resets the change status
   */
  public void setUnchanged() {

    changed = false;
  }

  /**
   * Returns true, if the collection contains all elements of a list.
   * 
   * @param other List of values to search for.
   * @param all If true, everything must be in the collection. Otherwise, it is
   *            enough if one or more of its elements is in contained.
   * @return true if the condition specified by all is met by this collection,
   *         otherwise false.
   */
  public boolean contains( final ValueList other,
    final boolean all ) {

    if( all ) {
      return containsAll( other );
    } else {
      return containsAny( other );
    }
  }

  /**
   * @param other
   * @return True, if this collection contains any of the elements of <code>other</code>
   *         and false, if not.
   */
  public boolean containsAny( final ValueList other ) {

    // An empty other gives false here; containsAll gives true for an empty other.
    for( int i = 0; i < other.size(); i++ ) {
      if( contains( other.get( i ) ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * @param other
   * @return True, if this collection contains all of the elements of <code>other</code>
   *         and false, if not.
   */
  public boolean containsAll( final ValueList other ) {

    for( int i = 0; i < other.size(); i++ ) {
      if( !contains( other.get( i ) ) ) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns a string representation of the collection's content.
   */
  public String toString() {

    return toString( false, 100 );
  }

  /**
   * Returns a string representation of the collection's content.
   * 
   * @param encoded If true, the entries are encoded and appended as one item
   *            string.
   */
  public String toString( final boolean encoded ) {

    return toString( encoded, 0 );
  }

  /**
   * Returns a string representation of the collection's content.
   * 
   * @param encoded If true, the entries are encoded and appended as one item
   *            string.
   * @param limit Maximum number of entries that should be listed at once. To
   *            remove the limitation, use 0 for limit. 
   */
  public String toString( final boolean encoded,
    final int limit ) {

    String result = "Collection size=" + size() + ": ";
    String sep    = "";
    ItemString data = new ItemString( ", ", "\"", true );

    for( int i = 0; i < size(); i++ ) {
      // With limit 100 and 250 entries, 100 are listed, then "... (150 more)". A limit of 0 or
      // less lists everything.
      if( ( limit > 0 ) && ( i >= limit ) ) {
        result += sep + "... (" + ( size() - limit ) + " more)";

        break;
      }

      String element = i + " " + Value.typeName( get( i ).getType() ) + " \""
                       + get( i ) + "\"";

      if( encoded ) {
        data.add( element );
      } else {
        result += sep + element;
      }

      sep = ", ";
    }


    // Encoded entries are gathered in the item string; unencoded ones are already in result, so
    // the item string stays empty.
    return result + data.toString();
  }


  /**
   * @return Returns a string representation of the collection's content.
   */
  public String debug() {

    StringBuffer result = new StringBuffer( "Collection size=" + size() + ": " );
    String       sep    = "";

    for( int i = 0; i < size(); i++ ) {
      result.append( sep );
      result.append( i + " [" + ( isSelected( i ) ? 'X'
          : ' ' ) + "] " + Value.typeName( get( i ).getType() ) + " \"" + get(
          i ) + "\"" );

      sep = ", ";
    }


    return result.toString();
  }

  /**
   * true, if anything is selected.
   */
  public boolean anySelected() {

    for( int i = 0; i < size(); i++ ) {
      if( isSelected( i ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * @return Number of currently selected items.
   */
  public int getSelectedCount() {

    int result = 0;

    for( int i = 0; i < size(); i++ ) {
      if( isSelected( i ) ) {
        result++;
      }
    }

    return result;
  }

  /**
   * Selects an entry in the collection.
   * 
   * @param index Index of the entry to select.
   */
  public void select( final int index,
    final boolean select ) {

    selected.set( size(), index, select );
  }

  /**
   * Selection state of an entry in the collection.
   * 
   * @param index Index of the entry whose state to read.
   */
  public boolean isSelected( final int index ) {

    return selected.get( index );
  }

  /**
   * Sets the selection state of all entries.
   */
  public void selectAll( final boolean select ) {

    selected.setAll( select );
  }

  /**
   * Inverts the selection.
   */
  public void invertAll() {

    selected.invert( size() );
  }

  /**
   * Selects all elements of the collection that are contained as well in other.
   * 
   * @param other Other collection.
   * @param all If true, select regardless of the selection state in other;
   *            otherwise only if selected there.
   */
  public void select( final ValueList other,
    final boolean all ) {

    for( int i = 0; i < size(); i++ ) {
      int otherIndex = other.find( get( i ) );

      if( otherIndex != -1 ) {
        // Without all, an entry is selected only if its first match in other is selected. Existing
        // selections here are never cleared.
        if( all || ( !all && other.isSelected( otherIndex ) ) ) {
          select( i, true );
        }
      }
    }
  }

  /**
   * Creates a new selection-only list.
   */
  public ValueList getSelected() {

    return getSelected( false );
  }

  /**
   * Removes the selected values from the list. This is basically the same as
   * calling getSelected(true).
   */
  public void removeSelected() {

    getSelected( true );
  }

  /**
   * Creates a new selection-only list.
   * 
   * @param remove If true, the selected values will be removed while creating the
   *            list.
   */
  public ValueList getSelected( final boolean remove ) {

    ValueList result = new ValueList();

    for( int i = 0; i < size(); i++ ) {
      if( isSelected( i ) ) {
        // Copies are put into the result, so it does not share Value objects with this list.
        result.add( Value.create( get( i ) ) );

        if( remove ) {
          remove( i );
          // The index steps back because removal shifts the next entry into slot i.
          i--;
        }
      }
    }

    return result;
  }

  /**
   * Does the same as equals(ValueList).
   * 
   * @see #equals(ValueList)
   */
  public boolean equals( final Object other ) {

    if( other instanceof ValueList ) {
      return equals( ( ValueList ) other );
    } else {
      return false;
    }
  }

  /**
   * True if the values have the same size and perform calling equals() on all
   * values.
   */
  public boolean equals( final ValueList other ) {

    if( other == null ) {
      return false;
    }

    if( other.size() != size() ) {
      return false;
    }

    // Order matters: the same entries in a different order are not equal. hashCode is
    // overridden to match.
    for( int i = 0; i < size(); i++ ) {
      if( !( get( i ).equals( other.get( i ) ) ) ) {
        return false;
      }
    }

    return true;
  }

  /**
   * Hash code consistent with equals(ValueList): equal lists have equal sizes.
   */
  @Override
  public int hashCode() {

    return size();
  }

  /**
   * Method to check if the formulated Object (Document linked to the DocumentLink
   * target) is also in the Tree in this project.
   * 
   * @param document
   * @param field
   * @param value
   * @return Returns true if a circular reference exists.
   */
  public boolean checkCircles( Document document,
    String field,
    Value value ) {

    // Value/documentLink based test
    if( ( value == null ) || value.isNull()
          || ( value.getType() != Value.DOCUMENT_LINK ) ) {
      return false;
    }

    // A link straight back to the document itself counts as a circle.
    if( new DocumentLink( document ).equals( value.documentLinkValue() ) ) {
      return true;
    }

    // Document-based test
    DocumentLink link = value.documentLinkValue();

    // Only links to documents of the same type are followed; links to other types never count as
    // circles.
    if( link.getType().equals( document.getType() ) ) {
      try {
        Set<DocumentLink> checkedDocuments = new HashSet<DocumentLink>();
        checkedDocuments.add( new DocumentLink( document ) );

        // Access control is turned off on the link before loading, so documents the user cannot
        // open are still checked.
        link.setAccessControl( false );

        return checkCirclesRecursive( document.getApplication()
                                        .getDocument( link ), field, checkedDocuments );

      }
      catch( DatastoreException ex ) {
        document.getApplication().log( ex );

        return false;
      } catch( AccessException e ) {

        // If a document cannot be loaded, no circle is reported.
        return false;
      }
    } else {

      return false;
    }
  }

  /**
   * Recursive method to determine if a document-ID exists double in a objects
   * hierarchy.
   * 
   * @return Returns true if a circular reference exists.
   */
  private static boolean checkCirclesRecursive( Document document,
    String field,
    Set<DocumentLink> checkedDocuments ) {

    ValueList collection = document.collectionValue( field );

    for( int i = 0; i < collection.size(); i++ ) {
      Value value = collection.get( i );

      if( value.isNull() || ( value.getType() != Value.DOCUMENT_LINK ) ) {
        continue;
      }

      DocumentLink link = value.documentLinkValue();

      if( link.getType().equals( document.getType() ) ) {
        // A link already on the current path means a cycle.
        if( checkedDocuments.contains( link ) == true ) {

          return true;
        }

        link.setAccessControl( false );

        try {
          Document subDocument = document.getApplication().getDocument( link );

          // Method to create an local copy-independent set
          Set<DocumentLink> newCheckedDocuments = new HashSet<DocumentLink>( checkedDocuments );
          newCheckedDocuments.add( link );
          boolean recursion = checkCirclesRecursive( subDocument, field, newCheckedDocuments );

          if( recursion == true ) {
            return true;
          }

        }
        catch( AccessException accessEx ) {

          // inaccessible documents are skipped
        } catch( DatastoreException ex ) {
          document.getApplication().log( ex );
        }
      }
    }

    return false;
  }

  public void copyInto( Collection<Value> target ) {

    for( int i = 0; i < size(); i++ ) {
      target.add( get( i ) );
    }
  }

  public Vector<Value> asVector() {

    Vector<Value> vector = new Vector<Value>( size() );
    copyInto( vector );

    return vector;
  }

  public List<Value> toList() {

    List<Value> vector = new ArrayList<Value>( size() );
    copyInto( vector );

    return vector;
  }

  /**
   * @see java.lang.Iterable#iterator()
   */
  @Override
  public Iterator<Value> iterator() {

    List<Value> values = getValues( false );

    // The iterator is read-only, so remove() on it throws, and it works on the live list.
    return ( values == null ) ? Collections.<Value> emptyList().iterator()
    : ( Collections.unmodifiableList( values ).iterator() );
  }

  /**
   * Detaches loaded documents from all document links, also within nested
   * collections.
   */
  public void unlink() {

    for( int c = 0; c < size(); c++ ) {
      Value currentValue = get( c );

      if( currentValue.isNull() ) {
      } else if( currentValue.getType() == Value.DOCUMENT_LINK ) {
        DocumentLink currentLink = currentValue.documentLinkValue();

        if( ( currentLink != null ) && ( currentLink.checkDocument() != null ) ) {
          currentLink.setDocument( null );
          // The changed link is written back into the value.
          currentValue.setValue( currentLink );
        }
      } else if( currentValue.getType() == Value.COLLECTION ) {
        ValueList subCollection = currentValue.collectionValue();

        // A list that contains itself is skipped to avoid endless recursion; deeper self-nesting
        // is not detected.
        if( ( subCollection != null ) && ( subCollection != this ) ) {
          subCollection.unlink();
        }
      }
    }
  }

  /**
   * Helper class to create an item-string from single Strings of serializable
   * elements.
   */
  private class ItemString {

    protected StringBuffer data;
    protected String       separator;
    protected String       stringIndicator;
    protected boolean      addStringIndicators;

    public ItemString( String separator,
      String stringIndicator,
      boolean addStringIndicators ) {

      this.separator           = separator;
      this.stringIndicator     = stringIndicator;
      this.addStringIndicators = addStringIndicators;
    }

    public void add( String data ) {

      if( data == null ) {
        data = "";
      }

      if( stringIndicator != null ) {
        // Each entry is encoded with the quote indicator, so separators inside entries stay
        // unambiguous.
        data = StringUtils.encode( data, stringIndicator, addStringIndicators );
      }

      if( this.data == null ) {
        this.data = new StringBuffer( data );
      } else {
        this.data.append( separator );
        this.data.append( data );
      }
    }

    public String toString() {

      if( data == null ) {
        return "";
      }

      return data.toString();
    }
  }

  public Enumeration<Value> values() {

    return asVector().elements();
  }

  public void add( String value ) {

    add( new Value( value ) );
  }

  public void add( Boolean value ) {

    // A null Boolean, Integer or Double throws when it is unboxed.
    add( new Value( value.booleanValue() ) );
  }

  public void add( Integer value ) {

    add( new Value( value.intValue() ) );
  }

  public void add( Double value ) {

    add( new Value( value.doubleValue() ) );
  }

  public void add( Date value ) {

    add( new Value( value ) );
  }

  public void add( PureDate value ) {

    add( new Value( value ) );
  }

  public void add( DateTime value ) {

    add( new Value( value ) );
  }

  public void add( DocumentLink value ) {

    add( new Value( value ) );
  }

  /**
   * @return true, if the collection is empty
   */
  @Override
  public boolean isNull() {

    // An empty list counts as a null value.
    return isEmpty();
  }

  /**
   * Checks, if the collection is empty
   *
   * @return true, if the collection is empty
   */
  public boolean isEmpty() {

    return size() == 0;
  }

  /**
   * Adds a DocumentLink instance referencing the document to this list
   *
   * @param document
   */
  public void add( Document document ) {

    add( new Value( document ) );
  }

  /**
   * A new list defaults to Session lifetime.
   */
  private Lifetime lifetime = Lifetime.Session;

  public Lifetime getLifetime() {

    return lifetime;
  }

  public void setLifetime( Lifetime lifetime ) {

    this.lifetime = lifetime;
  }

  /**
   * @see com.cyteto.v20.datastore.QueryIterator#iterate(com.cyteto.v20.document.Document, boolean)
   */
  public boolean iterate( Document document, boolean useAccessControl ) {

    add( document );

    // Every query hit is added, and returning true keeps the iteration going.
    return true;
  }

  public List<String>toStrings() {

    List<String> strings = new ArrayList<String>();

    for( Value value : this ) {
      strings.add( value.stringValue() );
    }

    return strings;
  }


  /**
   * Returns all distinct values.
   * 
   * @return List of the distinct values.
   */
  public ValueList distinct() {

    return distinct( null );
  }


  /**
   * Returns all distinct values.
   * 
   * @param duplicates If not null, duplicate values are added to this list.
   * @return List of the distinct values.
   */
  public ValueList distinct( ValueList duplicates ) {

    ValueList distinct = new ValueList();

    for( Value value : this ) {
      // The contains check is linear, so this takes quadratic time. The first occurrence is kept,
      // and only later repeats go into duplicates.
      if( distinct.contains( value ) ) {
        if( duplicates != null ) {
          duplicates.add( value );
        }

        continue;
      }

      distinct.add( value );
    }

    return distinct;
  }


  /**
   * Converts all Value entries into an unboxed list. Hence, entries of type
   * DocumentLink are unboxed as well as other complex content.
   * 
   * @return String representations of the unboxed values.
   */
  public List<String>unbox() {

    List<String> unboxed = new ArrayList<String>();

    for( Value value : this ) {
      Object object = value.unbox();

      // A value that unboxes to null gives a null entry, not the string "null".
      unboxed.add( ( object == null ) ? null
      : object.toString() );
    }

    return unboxed;
  }
}
