/*
 * Holds one tree-grid row: its id, parent id, leaf flag, icon and a map of named field values that
 * TreeGridMaster turns into JSON keys.
 */
package com.cyteto.v20.ajax.extjs.treegrid;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringList;

import java.util.HashMap;
import java.util.Map;

public class TreeGridRow {

	private String id;
	/**
	 * Adding a field name twice keeps only the last value, and the order of names during iteration
	 * is not defined.
	 */
	private Map<String,Value> fields = new HashMap<String,Value>();
	private String parentId;
	private boolean isLeaf;
	private String icon;


	public TreeGridRow( 
		String id, 
		String parentId,
		boolean isLeaf,
		String icon ) {
	
		this.id = id;
		this.parentId = parentId;
		this.isLeaf = isLeaf;
		this.icon = icon;
	
	}


	public String getId() {
		return id;
	}


	public String getParentId() {
		return parentId;
	}


	public void addField( String fieldName, Value value ) {
		fields.put( fieldName, value );
	}


	public Iterable<String> getFieldNames() {
		return fields.keySet();
	}


	public Value getValue( String fieldName ) {
		return fields.get( fieldName );
	}


	public boolean isLeaf() {
		return isLeaf;
	}
	
	
	@Override
	public String toString() {
		// Produces space-separated text: a leading "+" for non-leaf rows, then the parent id, the
		// id and each field value, e.g. "+ p1 r1 42".
		StringList result = new StringList( " " );
		if( !isLeaf ) {
			result.add( "+" );
		}
		result.add( parentId );
		result.add( id );
		for( Value value : fields.values() ) {
			result.add( "" +value );
		}
		return result.toString();
	}


	public String getIcon() {
		return icon;
	}
	

}
