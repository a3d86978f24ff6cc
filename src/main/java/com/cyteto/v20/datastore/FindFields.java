/*
 * Describes the ordered columns a find should return, each as a value type and a field name; a
 * column's position in the list is its column index in result rows. Fields come from explicit add
 * calls, from names whose types are looked up in a template or document, or from a template's
 * primary keys via primaryKeys, and reorder rearranges them by name.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.List;

public class FindFields {

	private List<Field> fields = new ArrayList<>();
	
	
	class Field {
		
		private byte type;
		private String name;
		
		
		public Field( byte type, String name ) {
			this.type = type;
			this.name = name;
		}


		public byte getType() {
			return type;
		}


		public String getName() {
			return name;
		}
	}
	
	
	public FindFields() {
	}
	
	
	public FindFields( DocumentTemplate template, String ... fieldNames ) {
		for ( String fieldName : fieldNames ) {
			add( template.getType( fieldName ), fieldName );
		}
	}
	
	
	public FindFields( Document document, String ... fieldNames ) {
		for ( String fieldName : fieldNames ) {
			add( document.getType( fieldName ), fieldName );
		}
	}
	
	
	/**
	 * Returns the number of result fields.
	 * 
	 * @return the number of result fields.
	 */
	public int size() {
		return fields.size();
	}
	
	
	/**
	 * Returns the type of the i-th field.
	 * 
	 * @param columnIndex
	 * @return
	 */
	public byte getType( int columnIndex ) {
		return fields.get( columnIndex ).getType();
	}
	
	
	public void add( byte type, String name ) {
		fields.add( new Field( type, name ) );
	}
	
	
	/**
	 * Linear scan that returns the first index whose name matches, or -1; with duplicate names
	 * only the first one is ever found.
	 */
	public int find( String fieldName ) {
		int index = 0;
		for ( Field field : fields ) {
			if ( field.getName().equals( fieldName ) ) {
				return index;
			}
			index ++;
		}
		return -1;
	}
	
	
	public boolean contains( String name ) {
		return find( name ) != -1;
	}
	
	
	public static FindFields primaryKeys( DocumentTemplate template ) {
		FindFields findFields = new FindFields();
		for ( DocumentField keyfield : template.getPrimaryKeys() ) {
			findFields.add( keyfield.getType(), keyfield.getName() );
		}
		return findFields;
	}


	/** Reorder the fields to the given names order.
	 * 
	 * @param fieldNamesSorted
	 */
	public void reorder( List<String> fieldNamesSorted ) {
		
		// Builds a new list in the given name order; every name must already be present, because
		// find returns -1 and get(-1) throws, and names left out are dropped.
		List<Field> newFields = new ArrayList<FindFields.Field>();
		for ( String name : fieldNamesSorted ) {
			Field f = fields.get( find( name ) ); 
			newFields.add( f );
		}
		
		this.fields = newFields;
		
	}
}
