/*
 * Holds the ordered list of columns shown in a list and serves as the comparator that sorts its
 * entries. compare walks the paths of two entries level by level through compareSingle, which
 * sorts by caption when description sorting is on and then by each sorted column in list order;
 * ties end on the original index, keeping the order stable. It also formats the column spec as
 * text, deep-clones its columns, caches whether any column sums and creates parent columns on
 * demand. The translator's locale drives string collation.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.list.config.impl.StateListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Configuration of columns to be visible in list. The class must allow cloning.
 * 
 */
public abstract class ColumnConfig implements Cloneable, Comparator<ListEntry> {

	protected Translator translator;

	/**
	 * Created on first use from the translator's locale and reused for every string comparison.
	 */
	private Collator collator;
	
	
	public ColumnConfig( Translator translator ) {
		this.translator = translator;
		}
	
	
	private Collator getCollator() {
		if( collator == null ) {
			collator = Collator.getInstance( translator.getLocale() );
			}

		return collator;
		}
	
	
	public int compare( ListEntry entry1, ListEntry entry2 ) {
		
		// Both paths are compared from their start; the first level that differs decides the
		// order.
		Iterator<ListEntry> i1 = entry1.getPath().iterator();
		Iterator<ListEntry> i2 = entry2.getPath().iterator();
		
		while( i1.hasNext() && i2.hasNext() ) { // iterate over both paths...
			
			ListEntry current1 = i1.next();
			ListEntry current2 = i2.next();
			
			int currentDiff = compareSingle( current1, current2 );
			
			if( currentDiff != 0 ) {
				return currentDiff;
				}
			}

		// With an equal common prefix, the entry with the longer path sorts last.
		if( i1.hasNext() ) {// 2 is parent of 1
			return 1;
			}
		else if( i2.hasNext() ) {// 1 is parent of 2
			return -1;
			}
		
		// Same length and no difference: the original positions decide, keeping the sort stable.
		int diff = entry1.getOriginalIndex() - entry2.getOriginalIndex();
		return diff;
		}


	private int compareSingle( ListEntry entry1, ListEntry entry2 ) {
		
		// Entries are resolved lazily here because captions and cell values are read below.
		if( !entry1.isResolved() ) {
			entry1.resolve( false );
			}
		if( !entry2.isResolved() ) {
			entry2.resolve( false );
			}
		
		// When enabled, caption sorting comes before every column; equal captions fall through to
		// the columns.
		if( descriptionSort != SortOrder.UNSORTED ) {
			String caption1 = entry1.getCaption( false );
			String caption2 = entry2.getCaption( false );
			int compare = StringUtils.compare( caption1, caption2, true, true, false, true, getCollator() );
			if( compare < 0 ) {
				return descriptionSort == SortOrder.DESCENDING ? 1 : -1;
				}
			else if( compare > 0 ) {
				return descriptionSort == SortOrder.DESCENDING ? -1 : 1;
				}
			}
		
		// Columns are checked in list order and unsorted ones skipped; the first sorted column
		// with a difference decides. With A ascending and B descending, two entries equal in A
		// with B values 3 and 5 give compare -1, negated to 1, so the entry with 5 comes first.
		for( ListColumn column : getColumns() ) {
	
			if( column.getSortOrder() == SortOrder.UNSORTED ) {
				continue;
				}
	
			if( entry1 == null || entry2 == null ) {
				return 0;
				}
			else {
				ListCell cell1 = entry1.getListCell( column );
				ListCell cell2 = entry2.getListCell( column );
	
				int compare;
				Value value1 = cell1.getValue();
				Value value2 = cell2.getValue();
				
				if( value1 == null ) {
					// In ascending order a null value sorts before a non-null one, and two nulls
					// count as equal.
					compare = value2 == null ? 0 : -1;
					}
				else {
				
					// these value types compare by value, all others by formatted text
					byte type = value1.getType();
					if( 
						type == Value.INTEGER ||
						type == Value.FLOAT ||
						type == Value.DATE ||
						type == Value.DATETIME ||
						type == Value.TIME
						) {
						compare = value1.compareTo( value2 );
						}
					else {
						// Text and every other type compare by formatted display text through the
						// locale collator.
						compare = StringUtils.compare( 
							cell1.format( translator ), 
							cell2.format( translator ), 
							true, true, false, true, getCollator()
							);
						}
					}
				
				if( compare == 0 ) {
					continue;
					}
				
				if( column.getSortOrder() == SortOrder.DESCENDING ) {
					return -compare;
					}
				return compare;
				}
			}
		
		// All fields equal, compare index
		int result = entry1.getOriginalIndex() - entry2.getOriginalIndex();
		return result;
		}

	
	/**
	 * Return true, if equal columns exist in the same order.
	 */
	public boolean equals( Object obj ) {
		// No hashCode is defined to match.
		if( !( obj instanceof ColumnConfig ) ) return false;
		// Columns are compared pairwise in order; the size check first keeps the second iterator
		// from running out.
		Collection<ListColumn> otherColumns = ( (ColumnConfig) obj ).getColumns();
		Collection<ListColumn> columns = getColumns();
		if( otherColumns.size() != columns.size() ) {
			return false;
			}
		Iterator<ListColumn> i1 = columns.iterator();
		Iterator<ListColumn> i2 = otherColumns.iterator();
		while( i1.hasNext() ) {
			if( !i1.next().equals( i2.next() ) ) {
				return false;
				}
			}
		return true;
		}
	
	
	/**
	 * Kept in display order, which also sets the sort priority in compareSingle.
	 */
	protected List<ListColumn> columns = new ArrayList<ListColumn>();
	
	public List<ListColumn> getColumns() {
		return columns;
		}
	
	public String toString() {
		return columns.toString();
		}
	
	
	public ColumnConfig cloneConfig() {
		try {
			// Object.clone copies fields by reference; only the column list is replaced by a new
			// list of cloned columns, so the clone holds the same parent column map object and the
			// current cached sum flag and collator.
			ColumnConfig clone = (ColumnConfig) super.clone();
			clone.columns = new ArrayList<ListColumn>();
			for( Iterator<ListColumn> i = columns.iterator(); i.hasNext(); ) {
				clone.columns.add( i.next().cloneColumn() );
				}
			return clone;
			}
		catch( CloneNotSupportedException ex ) {
			throw new RuntimeException( "Assertion failed: Some column config not supporting clone()" );
			}
		}
	
	
	/**
	 * Builds a comma-separated spec: special columns write $state, $type or $localvalue, others
	 * their field, then ASC or DESC when sorted; a state column sorted ascending and an unsorted
	 * name field give $state ASC, name.
	 */
	public String format() {
		StringBuffer result = new StringBuffer();
		String sep = "";
		for( Iterator<ListColumn> i = columns.iterator(); i.hasNext(); ) {
			result.append( sep );
			sep = ", ";
			ListColumn listColumn = i.next();
			if( listColumn instanceof StateListColumn ) {
				result.append( "$state" );
				}
			else if( listColumn instanceof TypeListColumn ) {
				result.append( "$type" );
				}
			else if( listColumn instanceof LocalValueListColumn ) {
				result.append( "$localvalue" );
				}
			else {
				result.append( listColumn.getField() );
				}
			if( listColumn.getSortOrder() == SortOrder.ASCENDING ) {
				result.append( " ASC" );
				}
			else if( listColumn.getSortOrder() == SortOrder.DESCENDING ) {
				result.append( " DESC" );
				}
			}
		return result.toString();
		}
	
	
	/**
	 * Cache for hasSumColumn; null until first computed.
	 */
	private Boolean hasSum;

	
	public boolean hasSumColumn() {
		// Computed once; columns added or changed later do not change the answer.
		if( hasSum == null ) {
			for( ListColumn listColumn : columns ) {
				if( listColumn.hasSum() ) {
					hasSum = Boolean.TRUE;
					break;
					}
				}
			if( hasSum == null ) {
				hasSum = Boolean.FALSE;
				}
			}
		return hasSum;
		}
	
	
	private boolean cacheable = true;
	
	public boolean getCacheable() {
		return cacheable;
		}
	
	public void setCacheable( boolean cacheable ) {
		this.cacheable = cacheable;
		}
	
	/**
	 * Defaults to UNSORTED, which turns off caption sorting in compareSingle.
	 */
	private SortOrder descriptionSort = SortOrder.UNSORTED;
	
	public SortOrder getDescriptionSort() {
		return descriptionSort;
		}
	
	public void setDescriptionSort( SortOrder descriptionSort ) {
		this.descriptionSort = descriptionSort;
		}
	
	
	public ListColumn getColumn( String field ) {
		// Returns the first column whose field matches, or null if none does.
		for( ListColumn column : columns ) {
			if( J.equal( column.getField(), field ) ) {
				return column;
				}
			}
		return null;
		}
	
	public String debug() {
		return new StringList( columns, "\n" ).toString();
		}
	
	private Map<String, ListColumn> parentColumns = new HashMap<>();
	public Map<String, ListColumn> getParentColumns() {
		return parentColumns;
		}
	
	
	/**
	 * Each parent name gets at most one column, cached in the map; with create false an unknown
	 * parent gives null. New columns are unsorted plain-text value columns labelled with the
	 * localized parent name.
	 */
	public ListColumn getParentColumn( String parent, boolean create ) {
		ListColumn parentColumn = parentColumns.get( parent );
    	if( parentColumn == null && create ) {
    		// create a plain text value column for the parent
            parentColumn = new ListColumn( parent, Loc.name(parent), SortOrder.UNSORTED, 
                    null, null, ColumnType.VALUE, null, false, EditorType.Text, null 
                    );
            parentColumns.put(parent, parentColumn);
    		}
		return parentColumn;
		}


	public Translator getTranslator() {
		return this.translator;
		}

	
}
