package com.cyteto.v20.document.base;

import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Item that remembers the order in which field names were first set, so fields can be read by
 * position as well as by name.
 */
public class IndexedItem extends SimpleItem {
	

	
	private List<String> names = new ArrayList();
	
	
	
	public IndexedItem(String type, String description) {
		super(type, description);
	}


	
	public void set(String name, Value value) {
		// Setting an existing name again keeps its original position.
		if( !has(name) ) names.add( name ) ;
		super.set(name, value);
	}



	/**
	 * @see com.cyteto.v20.document.DataItem#set(java.lang.String, com.cyteto.v20.document.Value, boolean)
	 */
	public void set(String name, Value value, boolean isKey) {
		if( !has(name) ) names.add( name ) ;
		super.set(name, value, isKey);
	}
	


	public Iterator<String> getNames() {
		return names.iterator();
	}


	
	/**
	 * Positions follow first-set order: after setting a, b and then a again, index 0 is a and
	 * index 1 is b.
	 */
	public Value get(int index) {
		return get( getName(index) );
	}
	
	
	
	public String getName(int index) {
		return names.get(index);
	}
	
	
	
	/**
	 * Returns -1, if the item has no field of the specified name.
	 */
	public int getIndex( String name ) {
		return names.indexOf( name );
	}
	
	

}
