/*
 * Records how one named value changed, as ADDED, REMOVED, CHANGED or EQUAL, and hands list values
 * to a CollectionDiff. The three-argument constructor compares an old and a new value. The
 * two-argument one parses what store() produced, where a REMOVE prefix on the string form marks a
 * removal.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.diffpatch.Diff;

public class ValueDiff implements Diff {

  private DiffType diffType = DiffType.EQUAL;
  /**
   * Holds the new value, or the old one for a removal, so store can write it after the REMOVE
   * prefix.
   */
  private Value value;
  private CollectionDiff collectionDiff;
  private String name;

  public ValueDiff( String name, Value oldValue, Value newValue ) {

    this.name = name;

    // type 7 holds a value list
    if ( newValue != null && newValue.getType() == Value.COLLECTION ) {
      ValueList oldCollection = null;
      if ( oldValue != null ) {
        oldCollection = oldValue.collectionValue();
      }
      ValueList newCollection = newValue.collectionValue();
      collectionDiff = new CollectionDiff( name, oldCollection, newCollection );
      this.diffType = collectionDiff.getDiffType();
    } else {

      // Both present gives EQUAL when equals() holds and CHANGED otherwise; both null leaves EQUAL
      // with a null value; old alone gives REMOVED.
      if ( oldValue != null && newValue != null ) {
        if ( ! oldValue.equals( newValue ) ) {
          diffType = DiffType.CHANGED;
        }
        value = newValue;
      } else if ( oldValue == null ) {
        if ( newValue != null ) {
          diffType = DiffType.ADDED;
        }
        value = newValue;
      } else if ( newValue == null ) {
        diffType = DiffType.REMOVED;
        value = oldValue;
      }
    }

  }


  public ValueDiff( String name, Value value ) {

    this.name = name;

    // A stored value never reads back as ADDED: anything without the REMOVE prefix becomes
    // CHANGED.
    if ( value.getType() == Value.COLLECTION ) {
      collectionDiff = new CollectionDiff( name, value.collectionValue() );
      this.diffType = collectionDiff.getDiffType();
    } else {
      if ( ("" + value).startsWith( DiffPatch.REMOVE ) ) {
        // For example, a stored REMOVE + "x" yields a REMOVED diff holding "x".
        this.value = new Value( StringUtils.after( "" + value, DiffPatch.REMOVE ) );
        diffType = DiffType.REMOVED;
      } else {
        this.value = value;
        diffType = DiffType.CHANGED;
      }
    }
  }


  /**
   * Leaves name and value unset, so getDiffCount returns 0 and getKey returns null.
   */
  public ValueDiff( String name ) {
    diffType = DiffType.EQUAL;
  }


  public DiffType getDiffType() {
    return diffType;
  }


  /**
   * For collections the source is a Value holding a list, or null; for scalars the source is ignored
   * and a copy of the new value is returned, or null for a removal.
   */
  public Object patch( Object source ) {

    if ( collectionDiff != null ) {
      return new Value( (ValueList) collectionDiff.patch(
        source == null ? null : ((Value) source).collectionValue() ) );
    } else {
      if ( diffType == DiffType.REMOVED ) {
        return null;
      } else {
        return new Value( value );
      }
    }
  }


  public String getKey() {
    return name;
  }


  public Value getValue() {
    return value;
  }


  public String describe( String indent ) {
    if ( collectionDiff != null ) {
      return collectionDiff.describe( indent );
    } else {
      // Scalar form: the indent, a space, the type name, then the name and the quoted value.
      return indent + " " +
                    getDiffType().getName() +
                    " Value " +
                    name + " = '" + value + "'";
    }
  }


  public String toString() {
    return describe( "" );
  }


  public int getDiffCount() {
    if ( collectionDiff != null ) {
      return  collectionDiff.getDiffCount();
    } else {
      return getDiffType() == DiffType.EQUAL ? 0 : 1;
    }
  }


  /**
   * Inverse of the two-argument constructor: a removal becomes REMOVE followed by the old value's
   * string form, and any other scalar returns the held Value itself, not a copy.
   */
  public Value store() {
    if ( collectionDiff != null ) {
      return new Value( collectionDiff.store() );
    } else {
      if ( getDiffType() == DiffType.REMOVED ) {
        return new Value( DiffPatch.REMOVE + value );
      } else {
        return value;
      }
    }
  }
}
