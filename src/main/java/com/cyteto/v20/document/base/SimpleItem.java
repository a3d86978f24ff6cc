package com.cyteto.v20.document.base;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.ItemUtils;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.flow.Tap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map-backed data item: field values live in a HashMap, a separate set records which fields are
 * keys, and type, description, client id and tap are plain properties. duplicate copies each value
 * into a new item with the same key flags. The search and figure methods return fixed answers.
 */
public class SimpleItem implements DataItem {
	
	
	
	public SimpleItem( String type, String description ) {
		this.type = type;
		this.description = description;
	}
	
	
	
	/**
	 * Each map entry becomes a field holding a Value built from its string; none is marked as a
	 * key.
	 */
	public SimpleItem( String type, String description, Map<String,String> values ) {
		this(type, description);
		Map.Entry<String,String> entry;
		for( Iterator<Map.Entry<String,String>> i = values.entrySet().iterator(); i.hasNext(); ) {
			entry = i.next();
			set( entry.getKey(), new Value(entry.getValue()));
		}
	}
	
	
	
	/**
	 * Maps field name to value; getNames follows HashMap iteration order, not insertion order.
	 */
	private Map<String,Value> values = new HashMap();
	
	
	private String description;
	
	
	private String type;
	
	
	public String getDescription() {
		return description;
	}



	public String getType() {
		return type;
	}


	
	private Set<String> keys = new HashSet();

	
	
	/**
	 * Builds a new item with the same type, description and client id, wrapping each value in a
	 * new Value and carrying over each field's key flag; the tap is not copied.
	 */
	public DataItem duplicate() {
		SimpleItem result = new SimpleItem( type, description ) ;
		result.setClientId( getClientId() );
		Map.Entry e;
		String fieldName;
		boolean isKey;
		for( Iterator i = values.entrySet().iterator(); i.hasNext(); ) {
			e = (Map.Entry)i.next();
			fieldName = (String)e.getKey();
			isKey = isKey(fieldName);
			result.set( fieldName, new Value( (Value)e.getValue()), isKey );
		}
		return result;
	}


	
	public boolean has(String field) {
		return values.containsKey(field);
	}


	
	public Value get(String field) {
		return values.get(field);
	}


	
	/**
	 * Leaves the field's key flag unchanged, unlike the three-argument set.
	 */
	public void set(String field, Value value) {
		values.put( field, value ) ;
	}
	
	

	/**
	 * @see com.cyteto.v20.document.DataItem#set(java.lang.String, com.cyteto.v20.document.Value, boolean)
	 */
	public void set(String field, Value value, boolean isKey) {
		// Passing false clears an earlier key flag, so the latest call decides.
		values.put( field, value ) ;
		if( isKey ) keys.add(field);
		else keys.remove(field);
	}

	

	public Iterator<String> getNames() {
		return values.keySet().iterator();
	}
	
	
	
	public boolean containsFreetext(String searchString, boolean caseSensitive) {
		return DocumentUtils.containsFreetext(this, searchString, caseSensitive);
	}



	/**
	 * @see com.cyteto.v20.document.Document#isFreetextSearchable(java.lang.String)
	 */
	public boolean isFreetextSearchable(String fieldName ) {
		return true;
	}
	
	

	/**
	 * @see com.cyteto.v20.document.Document#isInSearchResult(java.lang.String)
	 */
	public boolean isInSearchResult(String fieldName) {
		return true;
	}
	
	

	/**
	 * @see com.cyteto.v20.document.Document#searchDisplayedFieldsOnly()
	 */
	public boolean searchDisplayedFieldsOnly() {
		return false;
	}



	public String getLocalizedValue(String fieldName) {
		// The field must exist, since get returns null for an absent name; the stored value's
		// string form is returned as it is.
		return get(fieldName).stringValue();
	}



	private Tap tap;
	
	
	public Tap getTap() {
		return tap;
	}


	public void setTap(Tap tap) {
		this.tap = tap;
	}


	/**
	 * @see com.cyteto.v20.document.DataItem#isKey(java.lang.String)
	 */
	public boolean isKey(String fieldName) {
		return keys.contains( fieldName );
	}


	public String debug() {
		return ItemUtils.debug(this);
	}


	/**
	 * @see com.cyteto.v20.document.DataItem#size()
	 */
	public int size() {
		// Counts only fields flagged as keys, not all fields.
		return keys.size();
	}


	public boolean hasLinked(String name) {
		// No links are followed here; a linked name is looked up as a plain field.
		return has(name);
	}


	public Value getLinked(String name) {
		return get(name);
	}



	private String clientId;


	public String getClientId() {
		return clientId;
	}



	public void setClientId(String clientId) {
		this.clientId = clientId;
	}



	public void removeField(String fieldName) {
		// Removes only the value; a key flag for the name stays in keys, so size does not change.
		values.remove(fieldName);
	}



	/**
	 * @see com.cyteto.v20.document.DataItem#recalculateFigures(com.cyteto.v20.figures.FigureAgeDefinition, boolean, boolean)
	 */
	public boolean recalculateFigures( FigureAgeDefinition figureAgeDefinition, 
					boolean onlyVisible,
					boolean recalculateOutdated ) {
		// The item holds no figures, so recalculation reports success without doing any work.
		return true;
	}



	/**
	 * @see com.cyteto.v20.document.DataItem#hasFigures()
	 */
	public boolean hasFigures() {
		return false;
	}



	/**
	 * @see com.cyteto.v20.document.DataItem#recalculateFigure(java.lang.String, com.cyteto.v20.figures.FigureAgeDefinition, boolean, boolean, boolean)
	 */
	public boolean recalculateFigure(String fieldName, FigureAgeDefinition figureAgeDefinition,
			boolean onlyVisible, boolean recalculateOutdated, boolean recalculateForReport) {
		return true;
	}
	
	

}
