package com.cyteto.v20.document.base;

import com.cyteto.v20.document.DocumentOrder;

import java.util.ArrayList;

/**
 * Sort order made of field entries, each with a direction and a case-sensitivity flag, kept in the
 * order they were added. The accessors read an entry by position, and equals compares it field by
 * field against any DocumentOrder.
 */
public class SimpleDocumentOrder extends ArrayList<Object> implements DocumentOrder {


	
	public void addField( String field, boolean ascending, boolean caseSensitive ) {
		add( new Entry(field, ascending, caseSensitive) );
	}
	
	

	/**
	 * @see com.cyteto.v20.document.DocumentOrder#getField(int)
	 */
	public String getField(int index) {
		// Casts to Entry, so an element added through inherited ArrayList methods instead of
		// addField throws ClassCastException here.
		return ((Entry)get(index)).field;
	}


	
	/**
	 * @see com.cyteto.v20.document.DocumentOrder#getAcending(int)
	 */
	public boolean getAcending(int index) {
		return ((Entry)get(index)).ascending;
	}
	
	

	/**
	 * @see com.cyteto.v20.document.DocumentOrder#getCaseSensitive(int)
	 */
	public boolean getCaseSensitive(int index) {
		return ((Entry)get(index)).caseSensitive;
	}


	
	private class Entry {
		
		
		
		public Entry(String field, boolean ascending, boolean caseSensitive) {
			this.field = field;
			this.ascending = ascending;
			this.caseSensitive = caseSensitive;
		}


		private String field;
		private boolean ascending;
		private boolean caseSensitive;
		
	}



	/**
	 * @see com.cyteto.v20.document.DocumentOrder#equals(com.cyteto.v20.document.DocumentOrder)
	 */
	public boolean equals(DocumentOrder other) {
		// Equal only with the same number of entries and, position by position, the same field
		// name, direction and case flag. This overloads rather than overrides Object.equals, so
		// code calling equals(Object) gets ArrayList equality.
		if( size()!=other.size() ) return false;
		for( int i=0; i<size(); i++ ) {
			Entry entry = (Entry)get(i);
			if( !entry.field.equals(other.getField(i)) 
				|| entry.ascending!=other.getAcending(i) 
				|| entry.caseSensitive!=other.getCaseSensitive(i) )
				return false;
		}
		return true;
	}



	/**
	 * @see com.cyteto.v20.document.DocumentOrder#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		throw new RuntimeException("Not yet implemented");
	}
	
	
	

}
