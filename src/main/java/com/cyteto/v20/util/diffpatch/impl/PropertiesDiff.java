/*
 * Diffs and patches maps of named property values, keeping a ValueDiff only for properties that
 * differ. One constructor compares two maps; the other rebuilds from the map store() returns,
 * where a removal is written as the bare REMOVE marker. patch edits the given map in place by
 * removing, adding or replacing entries. The "Tabs" property is merged as a comma-separated list
 * rather than replaced.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class PropertiesDiff extends AbstractDiffCollection {

  /**
   * Keyed by property name; because it is a HashMap, patch and store visit properties in no fixed
   * order.
   */
  private Map<String,ValueDiff> diffs = new HashMap<>();

  public Collection getDiffs() {
    return diffs.values();
  }


  public PropertiesDiff( String key, Map<String,Value> oldProperties, Map<String,Value> newProperties ) {

    super( key );

    // A null map counts as empty, so a null old map makes every new property ADDED.
    Set<String> allNames = new HashSet<>();
    if ( oldProperties != null ) {
      allNames.addAll( oldProperties.keySet() );
    }
    if ( newProperties != null ) {
      allNames.addAll( newProperties.keySet() );
    }

    for ( Iterator i = allNames.iterator(); i.hasNext(); ) {
      String name = (String) i.next();
      Value oldValue = null;
      if ( oldProperties != null ) {
        oldValue = oldProperties.get( name );
      }
      Value newValue = null;
      if ( newProperties != null ) {
        newValue = newProperties.get( name );
      }
      ValueDiff diff = new ValueDiff( name, oldValue, newValue );
      // EQUAL properties are dropped, so an empty diffs map means the two maps hold no
      // differences.
      if ( diff.getDiffType() != DiffType.EQUAL ) {
        diffs.put( name, diff );
      }
    }

  }


  /**
   * Rebuilds a diff from stored properties. The bookkeeping keys DIFF_PATCH_PROPERTY and
   * MOVE_PROPERTY are skipped; a value equal to REMOVE becomes a removal, anything else is read
   * as ValueDiff reads a stored value, so a list's REMOVE-prefixed entries become removals.
   */
  public PropertiesDiff( Map properties ) {
    super( null );

    if ( properties != null ) {
      for ( Iterator i = properties.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        String name = (String) entry.getKey();
        if ( ! name.equals( DiffPatch.DIFF_PATCH_PROPERTY )
          && ! name.equals( DiffPatch.MOVE_PROPERTY ) ) {
          Value value = (Value) entry.getValue();
          if ( StringUtils.equal(
            DiffPatch.REMOVE, "" + value, true, true, false ) ) {
            // The empty string Value only serves to make ValueDiff classify this entry as REMOVED.
            diffs.put( name, new ValueDiff( name, new Value( Value.STRING ), null ) );
          } else {
            diffs.put( name, new ValueDiff( name, value ) );
          }
        }
      }
    }
  }


  public Object patch( Object source ) {
    return patch( (Map) source );
  }


  /**
   * Null properties are patched into a new map; otherwise the caller's map is changed and
   * returned.
   */
  public Object patch( Map<String,Value> properties ) {

    if ( properties == null ) {
      properties = new HashMap<>();
    }

    for ( Iterator i = diffs.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      String name = (String) entry.getKey();
      ValueDiff diff = (ValueDiff) entry.getValue();
      if ( diff.getDiffType() == DiffType.REMOVED ) {
        properties.remove( name );
      } else if ( diff.getDiffType() == DiffType.ADDED ) {
        // When Tabs already exists, the patched tab list is merged into the current one rather
        // than replacing it.
        if ( name.equals( "Tabs" ) && properties.containsKey( name ) ) {
          String tabsBefore = properties.get( "Tabs" ).stringValue();
          // For a scalar diff the source is ignored, so tabsAfter is the diff's stored list, which
          // may still hold REMOVE-prefixed entries that mergeTabs turns into removals.
          String tabsAfter = ((Value)diff.patch( properties.get( name ) )).stringValue();
          properties.put( name, new Value( mergeTabs( tabsBefore, tabsAfter ) ) );
        }
        else {
          properties.put( name, (Value) diff.patch( properties.get( name ) ) );
        }
      } else if ( diff.getDiffType() == DiffType.CHANGED ) {
        if ( name.equals( "Tabs" ) && properties.containsKey( name ) ) {
          String tabsBefore = properties.get( "Tabs" ).stringValue();
          String tabsAfter = ((Value)diff.patch( properties.get( name ) )).stringValue();
          properties.put( name, new Value( mergeTabs( tabsBefore, tabsAfter ) ) );
        }
        else {
          properties.put( name, (Value) diff.patch( properties.get( name ) ) );
        }
      }
    }

    return properties;

  }

  /**
   * Splits both strings on commas and takes the REMOVE-prefixed entries out of the after list as
   * names to delete. The rest is merged into the before list with CollectionUtils.merge, and one
   * occurrence of each named tab is deleted from the result. For example, before "A,B" and after
   * "C," + REMOVE + "A" delete A from the merge of [A,B] and [C].
   */
  public static String mergeTabs( String tabsBefore, String tabsAfter ) {

    List listBefore = (List) CollectionUtils.add( new ArrayList(), new StringTokenizer( tabsBefore, "," ) );
    List listAfter = (List) CollectionUtils.add( new ArrayList(), new StringTokenizer( tabsAfter, "," ) );
    Set removeables = removeables( listAfter );

    List merged = CollectionUtils.merge( listBefore, listAfter );

    for ( Iterator i = removeables.iterator(); i.hasNext(); ) {
      merged.remove( i.next() );
    }
    return CollectionUtils.toString( merged, ",");
  }

  /**
   * Removes prefixed entries from the given list in place; i-- keeps the index on the element that
   * shifted into the removed slot, so consecutive prefixed entries are not skipped.
   */
  private static Set removeables( List list ) {
    Set<String> result = new HashSet<>();
    for ( int i = 0; i < list.size(); i++ ) {
      String tab = (String) list.get( i );
      if ( tab.startsWith( DiffPatch.REMOVE ) ) {
        tab = StringUtils.after( tab, DiffPatch.REMOVE );
        result.add( tab );
        list.remove( i );
        i--;
      }
    }
    return result;
  }



  /**
   * Mirrors the map constructor: a removal is stored as the bare REMOVE, and any other non-EQUAL
   * diff as its own stored value.
   */
  public Map<String,Value> store() {
    Map<String,Value> result = new HashMap<>();
    for ( Iterator i = diffs.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      String name = (String) entry.getKey();
      ValueDiff diff = (ValueDiff) entry.getValue();

      if ( diff.getDiffType() == DiffType.REMOVED ) {
        result.put( name, new Value( DiffPatch.REMOVE ) );
      } else if ( diff.getDiffType() != DiffType.EQUAL ) {
        result.put( name, diff.store() );
      }
    }

    return result;

  }

}
