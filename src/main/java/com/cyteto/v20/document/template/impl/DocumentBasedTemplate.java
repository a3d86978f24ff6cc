/*
 * Presents a stored Document as a document template, answering most questions by passing them
 * straight to that document. Fields are not held here: getField and iterator() build a
 * DocumentBasedField view for an index on each call. The early-load index map, icon, background
 * colour, inherited fields and the search, drop-down and descriptive name lists are worked out on
 * their first call and kept in fields. Nothing in this class clears those caches, so later changes
 * to the document do not show in them. The access-rights setters write their values back into the
 * document as string properties.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * A template that is stored in a document.
 */
public class DocumentBasedTemplate extends AbstractDocumentTemplate {

	private static final long serialVersionUID = 1L;
	private Document document;
	/**
	 * Maps each real field index to its position among the early-load fields, or -1 when the field
	 * is not early-loaded; built on first use by buildEarlyIndexes.
	 */
	private int[] earlyIndexes;
	private String datastore;
	private boolean isPersistent;
	private Value icon;
	/**
	 * Wrapped so that a missing colour (null) can also be cached; a null wrapper means the colour
	 * has not been looked up yet.
	 */
	private SimpleObjectAdapter<Color> backgroundColor;
	/**
	 * Keyed by field name; holds what DocumentUtils.findInheritedFields returned and no entry is
	 * ever removed.
	 */
	private Map<String, Map<String, String>> inheritedFieldsCache =
			new HashMap<>();

	
	
	/**
	 * These lists stay null until their getters first compute them, then the same list instance is
	 * returned on every call.
	 */
	private List<String> showInSearchResult;
	private List<String> showInDropDownList;
	private List<String> descriptiveNames;
	private List<String> descriptiveNamesWithState;
	

	public DocumentBasedTemplate(
			Document doc, 
			String datastore, 
			Boolean isPersistent) {
		// Unboxing a null Boolean here throws NullPointerException.
		this(doc, datastore, isPersistent.booleanValue());
	}
	

	public DocumentBasedTemplate(
			Document doc, 
			String datastore, 
			boolean isPersistent) {
		this.document = doc;
		this.datastore = datastore;
		this.isPersistent = isPersistent;
	}
	
	@Override
	public boolean hasValue(String field) {
		return document.hasValue(field);
	}
	
	@Override
	public boolean has( String field ) {
		return hasValue(field);
	}
	
	
	@Override
	public int size() {
		return document.size();
	}
	
	
	@Override
	public String getType() {
		return document.getType();
	}
	
	
	/**
	 * Get the field at an index, or null if the index is out of range.
	 */
	@Override
	public DocumentField getField(int index ) {
		// Any index outside 0..size()-1 gives null instead of an exception.
		if ( index >= 0 && index < size() ) {
			return new DocumentBasedField(document, index);
		} else {
			return null;
		}
	}
	

	/**
	 * Get the field for a name.
	 */
	@Override
	public DocumentField getField( String name ) {
		// If the document returns an out-of-range index for the name, the result is null.
		return getField(getIndex(name));
	}
	

	/**
	 * Get the early index for a real index.
	 */
	@Override
	public int real2early(int index) {
		if ( earlyIndexes == null ) {
			earlyIndexes = buildEarlyIndexes();
		}
		// No bounds check: an index outside the field range throws ArrayIndexOutOfBoundsException.
		return earlyIndexes [ index ];
	}


	/**
	 * Get the real index for an early index.
	 */
	@Override
	public int early2real(int index) {
		if ( earlyIndexes == null ) {
			earlyIndexes = buildEarlyIndexes();
		}
		// Linear search over the map, so the cost grows with the field count; -1 when no field has
		// that early position.
		for ( int i=0; i<earlyIndexes.length; i++ ) {
			if ( earlyIndexes[i] == index ) {
				return i;
			}
		}
		return -1;	
	}
	

	private int[] buildEarlyIndexes() {
		int[] array = new int[size()];
		int earlyIndex = 0;
		// Example: fields A (early), B (not early), C (early) give [0, -1, 1], so real2early(2) is
		// 1 and early2real(1) is 2.
		for ( int i=0; i<size(); i++ ) {
			DocumentField field = getField(i);
			if ( field.isEarlyLoad() ) {
				array[i] = earlyIndex++;
			} else {
				array[i] = -1;
			}
		}
		return array;
	}
	
	
	@Override
	public boolean hasValue(int index) {
		// Only checks that the index is in range; it does not look at any value.
		return index > -1 && index < size();
	}

	@Override
	public String getName(int index) {
		return document.getName(index);
	}
	
	@Override
	public int getIndex(String fieldName) {
		return document.getIndex(fieldName);
	}
	
	@Override
	public String getSQLName() {
		// Null when the document has no SQLName property.
		Value value = document.getProperty("SQLName");
		if ( value != null ) {
			return value.stringValue();
		} else {
			return null;
		}
	}


	@Override
	public int getEarlyLoadCount() {
		return document.getEarlyLoadCount();
	}

	

	@Override
	public boolean isKey(int index) {
		return document.isKey(index);
	}
	
	@Override
	public boolean isKey(String name) {
		return document.isKey(name);
	}
	

	@Override
	public byte getType(int index) {
		return document.getType(index);
	}

	@Override
	public byte getType(String name) {
		return document.getType(name);
	}

	@Override
	public List<Integer> getKeyIndexes() {
		return document.getKeyIndexes();
	}

	@Override
	public GeneralAccessRights getGeneralAccessRights() {
		return document.getGeneralAccessRights();
	}


	@Override
	public CreateAccessRights getCreateAccessRights() {
		return document.getCreateAccessRights();
	}

	@Override
	public boolean getUseAccessRights() {
		return document.getUseAccessRights();
	}

	
	@Override
	public Value getProperty( String property ) {
		return document.getProperty(property);
	}


	@Override
	public Value getProperty( DocumentProperty property ) {
		return document.getProperty(property);
	}


	@Override
	public Map<String,Value> getProperties() {
		return document.getProperties();
	}


	public DocumentLink getDocumentLink() {
		return document.createDocumentLink();
	}


	@Override
	public String getDatastore() {
		return datastore;
	}


	@Override
	public int getIndexForLocalizedField(String fieldName, Translator translator) {
		return document.getIndex(
				fieldName, 
				true,
				translator);
	}


	@Override
	public String toString() {
		return "Template: " + document.getType() + " (" + document + ")";
	}


	@Override
	public boolean isPersistent() {
		return isPersistent;
	}


	@Override
	public void setGeneralAccessRights(GeneralAccessRights generalAccessRights) {
		// The rights are stored as their toString form; a null argument throws
		// NullPointerException.
		document.setProperty(
				"GeneralAccessRights", 
				new Value(generalAccessRights.toString()));
	}


	@Override
	public void setCreateAccessRights(CreateAccessRights createAccessRights) {
		document.setProperty(
				"CreateAccessRights", 
				new Value(createAccessRights.toString()));
	}
	

	@Override
	public String getIcon() {
		// When the document has no Icon property, a STRING-typed Value is cached in its place, so
		// the property lookup happens only once.
		if ( icon == null ) {
			icon = getProperty("Icon");
			if ( icon == null ) {
				icon = new Value(Value.STRING);
			}
		}
		return icon.stringValue();
	}


	@Override
	public boolean isServerBased() {
		// False only for a ServletApplication; a document with no application counts as server
		// based.
		Application app = document.getApplication();
		if ( app != null ) {
			if ( app instanceof ServletApplication ) {
				return false;
			}
		}
		return true;
	}


	@Override
	public Iterator<String> getNames() {
		return document.getNames();
	}


	@Override
	public boolean getMultiClient() {
		// An absent MultiClient property means true; getInitClient follows the same rule for
		// InitClient.
		Value v = document.getProperty("MultiClient");
		if ( v == null ) {
			return true;
		} else {
			return v.booleanValue();
		}
	}


	@Override
	public boolean getInitClient() {
		Value v = document.getProperty("InitClient");
		if ( v == null ) {
			return true;
		} else {
			return v.booleanValue();
		}
	}

	
	@Override
	public Map<String,String> findInheritedFields( String field ) {
		// A null result from DocumentUtils is stored but reads back as a miss, so in that case the
		// lookup is repeated on every call.
		Map<String,String> inheritedFields = inheritedFieldsCache.get(field);
		if ( inheritedFields == null ) {
			inheritedFields = DocumentUtils.findInheritedFields(document, field);
			inheritedFieldsCache.put(field, inheritedFields);
		}
		return inheritedFields;
	}
	


	@Override
	public void add(DocumentField field) {
		
		// The field's own default value becomes the initial value of the new document entry.
		document.add(
				field, 
				field.getDefaultValue());
	}
	

	@Override
	public void addField(String fieldName, Value value, boolean isKey) {
		document.addValue(
				fieldName,
				value,
				isKey);
	}
	

	@Override
	public List<String> getShowInSearchResult() {
		if ( showInSearchResult == null ) {
			// Fields with a positive ShowInSearchResult value are ordered by that value. Each key
			// pairs the value with the count of entries so far, so two fields with the same value
			// still get distinct keys. Example: A=2, B=1, C=2 give the keys (2,0), (1,1) and
			// (2,2).
			SortedMap<Comparable<?>,String> sorted = new TreeMap<>();
			for ( DocumentField f : this ) {
				Value value = f.getProperty(FieldProperty.ShowInSearchResult);
				if ( J.notNull(value) ) {
					// Zero or negative values leave the field out of the list.
					if ( value.intValue() > 0 ) {
						Comparable<?> orderIndex = 
								new SimpleCompoundComparable(
										value.intValue(),
										sorted.size());
						sorted.put(orderIndex, f.getName());
					}
				}
			}
			if ( sorted.size() == 0 ) {
				// With no field marked, the list falls back to the descriptive names, including
				// the state field.
				showInSearchResult = 
						getDescriptiveNames(true);
			} else {
				showInSearchResult = 
						new ArrayList<>( sorted.values() );
			}
		}
		return showInSearchResult;
	}	

	

	@Override
	public List<String> getShowInDropDownList() {
		if ( showInDropDownList == null ) {
			SortedMap<Comparable<?>,String> sorted = new TreeMap<>();
			for ( DocumentField f : this ) {
				// Same ordering scheme as getShowInSearchResult, but the property is looked up by
				// its string name, and the fallback leaves out the state field.
				Value value =  f.getProperty("ShowInDropDownList");
				if ( J.notNull(value) ) {
					if ( value.intValue() > 0 ) {
						Comparable<?> orderIndex = 
								new SimpleCompoundComparable(
										value.intValue(),
										sorted.size());
						sorted.put (orderIndex, f.getName());
					}
				}
			}
			if ( sorted.size() == 0 ) {
				showInDropDownList = getDescriptiveNames(false);
			} else {
				showInDropDownList = 
						new ArrayList<>( sorted.values() );
			}			
		}
		return showInDropDownList;
	}
	

	@Override
	public List<String> getDescriptiveNames(boolean useStateField) {
		
		// One cache is kept for each flag value, so asking for one list never returns the other
		// list's contents.
		if ( useStateField ) {
			if ( descriptiveNamesWithState == null ) {
				descriptiveNamesWithState =
						DocumentUtils.getDescriptiveNames(
								document, 
								useStateField);
			}
			return descriptiveNamesWithState;
		} else {
			if ( descriptiveNames == null ) {
				descriptiveNames =
						DocumentUtils.getDescriptiveNames(
								document, 
								useStateField);
			}
			return descriptiveNames;
		}
	}


	@Override
	public Iterator<DocumentField> iterator() {
		
		// next() does not check hasNext(); called past the end it returns null rather than
		// throwing NoSuchElementException. remove() does nothing.
		return new Iterator<DocumentField>() {

			private int currentIndex = 0;

			@Override
			public boolean hasNext() {
				return currentIndex < size();
			}

			@Override
			public DocumentField next() {
				currentIndex++;
				return getField(currentIndex-1);
			}

			@Override
			public void remove() {
			}};
	}


	@Override
	public Color getBackgroundColor() {
		if ( backgroundColor == null ) {
			// Computed once; a missing BackgroundColor property is cached as a null colour.
			Value value = getProperty("BackgroundColor");
			if ( J.notNull(value) ) {
				backgroundColor = 
						new SimpleObjectAdapter<Color>( value.colorValue() );
			} else {
				backgroundColor =
						new SimpleObjectAdapter<Color>(null);
			}
		}
		return backgroundColor.get();
	}


	public Document getDocument() {
		// Returns the live wrapped document, so changes made to it are seen by every delegating
		// method here.
		return document;
	}



}
