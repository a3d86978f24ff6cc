/*
 * Computes and applies the field-level difference between two documents as one FieldDiff per field
 * name plus a set of moves that restore field order. The comparing constructor walks the union of
 * field names. The definition constructor rebuilds the same state from what store() writes, so the
 * two form a round trip. patch applies every FieldDiff to the target document before it reorders
 * any field, so a moved field and its predecessor already exist when the move runs. Moves also add
 * to getDiffCount and force getDiffType to CHANGED.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.diffpatch.DiffPatchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FieldsDiff extends AbstractDiffCollection {

  /**
   * One FieldDiff per field name, in the order names were first seen; EQUAL ones are kept here and
   * are only filtered out by store().
   */
  private List diffs = new ArrayList();
  /**
   * Keyed by moved field name; as a TreeMap it makes patch, describe and store visit moves in
   * sorted name order, not document order.
   */
  private Map moveDiffs = new TreeMap();

  public Collection getDiffs() {
    return diffs;
  }


  /**
   * One reordering step: put movedField relative to prev, keeping the field's type so store() can
   * add a placeholder value when the field has no other diff.
   */
  private class Move {

    private String movedField;
    private String prev;
    private byte type;

    public Move( String movedField, String prev, byte type ) {
      this.movedField = movedField;
      this.prev = prev;
      this.type = type;
    }

    public String getMovedField() {
      return movedField;
    }


    public String getPrev() {
      return prev;
    }


    public byte getType() {
      return type;
    }

  }


  public FieldsDiff( String key, Document oldDocument, Document newDocument ) {

    super( key );

    // Union of names in first-seen order: every old name in old order, then the names only the new
    // document has; contains() makes this quadratic in field count.
    List allNames = new ArrayList();

    for ( int i = 0; oldDocument != null && i < oldDocument.size(); i++ ) {
      String name = oldDocument.getName( i );
      if ( ! allNames.contains( name ) ) {
        allNames.add( name );
      }
    }

    for ( int i = 0; newDocument != null && i < newDocument.size(); i++ ) {
      String name = newDocument.getName( i );
      if ( ! allNames.contains( name ) ) {
        allNames.add( name );
      }
    }


    Map oldPrevs = new HashMap();
    if ( oldDocument != null ) {
      mapPrevs( oldDocument, oldPrevs );
    }

    Map newPrevs = new HashMap();
    if ( newDocument != null ) {
      mapPrevs( newDocument, newPrevs );
    }


    // Get simple diffs
    for ( Iterator i = allNames.iterator(); i.hasNext(); ) {
      // Every name gets a FieldDiff, even when both sides are equal; a side that has no value for
      // the name is passed as null.
      String name = (String) i.next();
      FieldAdapter oldField = null;
      FieldAdapter newField = null;
      if ( oldDocument != null && oldDocument.hasValue( name ) ) {
        oldField = new FieldAdapter( oldDocument, name );
      }
      if ( newDocument != null && newDocument.hasValue( name ) ) {
        newField = new FieldAdapter( newDocument, name );
      }
      diffs.add( new FieldDiff( oldField, newField ) );

      // A field only the new document has gets a move so patch can place it next to the field that
      // precedes it; at index 0 there is no predecessor and no move is recorded.
      if ( newField != null && oldField == null ) {
        int index = newDocument.getIndex( name );
        if ( index > 0 ) {
          String prev = index == 0 ? null : newDocument.getName( index - 1 );
          Move move = new Move( name, prev, newDocument.getType( index ) );
          moveDiffs.put( name, move );
        }
      }
    }

    // Get moves
    List oldNames = getFieldNames( oldDocument );
    List newNames = getFieldNames( newDocument );
    // Moves for reordered fields come from comparing the two name orders, each entry's value being
    // used as the field's new predecessor; an entry overwrites any move recorded above for the
    // same name.
    Map moves = DiffPatchUtils.getMoves( oldNames, newNames );
    for ( Iterator i = moves.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      String field = (String) entry.getKey();
      String prev = (String) entry.getValue();
      // The type is read from the new document by field name, so the moved field is expected to
      // exist there.
      Move move = new Move( field, prev, newDocument.getType( field ));
      moveDiffs.put( field, move );
    }
  }


  private List getFieldNames( Document document ) {
    List result = new ArrayList();
    for ( int i = 0; document != null && i < document.size(); i++ ) {
      result.add( document.getName( i ) );
    }
    return result;
  }


  /**
   * Reads back what store() wrote: each field of the definition becomes a FieldDiff, and a field
   * that carries MOVE_PROPERTY also becomes a move whose predecessor is that property's string
   * value.
   */
  public FieldsDiff( Document definition ) {
    super( definition.createDocumentLink().toString() );
    for ( int i = 0; i < definition.size(); i++ ) {
      getDiffs().add(
        new FieldDiff( new FieldAdapter( definition, definition.getName( i ))));
      Value moveProperty = definition.getProperty( i, DiffPatch.MOVE_PROPERTY );
      if ( moveProperty != null ) {
        Move move = new Move( definition.getName( i ), moveProperty.stringValue(),  definition.getType( i ));
        moveDiffs.put( move.getMovedField(), move );
      }
    }
  }

  /**
   * Maps each field to the name just before it, with null for the first field; for example, fields
   * a, b, c give a->null, b->a, c->b.
   */
  private static void mapPrevs( Document document, Map prevs ) {
    for ( int i = 0; i < document.size(); i++ ) {
      String name = document.getName( i );
      String prev = i == 0 ? null : document.getName( i - 1 );
      prevs.put( name, prev );
    }
  }


  /**
   * Mutates and returns the given document, or a new empty one when the source is null.
   */
  public Object patch( Object source ) {

    Document document = (Document) source;

    if ( document == null ) {
      document = new DocumentImpl( (Application) null );
    }

    for ( Iterator i = diffs.iterator(); i.hasNext(); ) {
      FieldDiff diff = (FieldDiff) i.next();
      String name = diff.getKey();
      // Each FieldDiff is applied through an adapter for the named target field, whether or not
      // the document already has that field.
      FieldAdapter field = new FieldAdapter( document, name );
      diff.patch( field );
    }


    // done stops a field from being moved twice when it is reached both directly and as another
    // move's predecessor.
    Set done = new HashSet();
    for ( Iterator i = moveDiffs.keySet().iterator(); i.hasNext(); ) {
      moveRecursive( document, (String) i.next(), done );
    }

    return document;

  }


  /**
   * Moves a field's predecessor first when that predecessor is itself moved, so the anchor is in
   * its final place before this field is moved against it; for example, with moves a->c and c->x,
   * visiting a first moves c next to x and then a next to c. A field whose predecessor is null is
   * marked done without moving.
   */
  private void moveRecursive( Document document, String name, Set done ) {
    if ( ! done.contains( name ) ) {
      String prev = ((Move) moveDiffs.get( name )).getPrev();
      if ( prev != null ) {
        if ( moveDiffs.containsKey( prev ) ) {
          moveRecursive( document, prev, done );
        }
        document.moveField( name, prev );
      }
      done.add( name );
    }
  }


  public DiffType getDiffType() {
    DiffType diffType = super.getDiffType();
    // Reordering alone counts as a change, even when every FieldDiff is EQUAL.
    if ( moveDiffs.size() > 0 ) {
      diffType = DiffType.CHANGED;
    }
    return diffType;
  }


  public String describe( String indent ) {
    // Field diffs are indented one level deeper than the MOVE lines that follow them.
    String result = super.describe( indent + "  " );
    for ( Iterator i = moveDiffs.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      String name = (String) entry.getKey();
      Move move = (Move) entry.getValue();
      result += "\n" + indent + "MOVE " + name + " -> " + move.getPrev();
    }
    return result;
  }


  public String toString() {
    return describe("");
  }


  public int getDiffCount() {
    return super.getDiffCount() + moveDiffs.size();
  }


  /**
   * Writes only the non-EQUAL field diffs; each move becomes a MOVE_PROPERTY on its field, which
   * the definition constructor turns back into a move.
   */
  public Document store() {
    Document definition = new DocumentImpl( (Application) null );
    for ( Iterator i = diffs.iterator(); i.hasNext(); ) {
      FieldDiff diff = (FieldDiff) i.next();
      if ( diff.getDiffType() != DiffType.EQUAL ) {
        diff.store( definition );
      }
    }

    for ( Iterator i = moveDiffs.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      String name = (String) entry.getKey();
      Move move = (Move) entry.getValue();
      // A moved field with no changed value still needs an entry of its type to carry the
      // property, so a value is added for it here.
      if ( ! definition.hasValue( name ) ) {
        definition.addValue( name, new Value( move.getType() ), false );
      }
      definition.setProperty( name, DiffPatch.MOVE_PROPERTY, new Value( move.getPrev() ) );
    }

    return definition;
  }


}
