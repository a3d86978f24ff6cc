/*
 * Holds a field definition as plain mutable state: each attribute has its own field with a getter,
 * and usually a setter. The copy constructor fills a new instance from any DocumentField through
 * those setters, snapshotting its properties. Named properties live in a string-keyed HashMap
 * shared by the getProperty, setProperty and removeProperty overloads; FieldProperty constants are
 * looked up by their enum name. Formatting, localizing, delocalizing, boxing and document-type
 * display are handed to DocumentUtils with this field as the argument. Each of the three
 * available-value methods throws instead of returning a result.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.properties.SnapshotFieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.multiselect.MultiSelectSource;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SimpleDocumentField implements DocumentField {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Leaves the declared defaults: defaultType is STRING, linking is allowed, actions is an empty
	 * set, allowedExtensions is the default set, and the other flags are false or null.
	 */
	public SimpleDocumentField() {
	}
	
	/**
	 * Copies through the setters, so most collections (actions, linked filters, tabs, allowed
	 * extensions) are the same objects the original's getters returned. Only the property map and
	 * the FieldProperties are wrapped in new containers.
	 */
	public SimpleDocumentField( DocumentField original ) {
		
		setAllowedDocumentType( original.getAllowedDocumentType() );
		setCaption( original.getCaption() );
		// The original's getter may return a derived value. For a SimpleDocumentField with no
		// explicit category named "Status" this is "Value.Status", and the copy stores it as fixed
		// text that a later setName will not change.
		setCaptionsCategory( original.getCaptionsCategory() );
		setDefaultType( original.getDefaultType() );
		// setDefaultValue calls unlink, so it is only called when the original has a default value.
		if ( original.getDefaultValue() != null ) {
			setDefaultValue( original.getDefaultValue() );
		}
		setDescriptive( original.isDescriptive() );
		setEarlyLoad( original.isEarlyLoad() );
		setIsKey( original.isKey() );
		setLinkingAllowed( original.getLinkingAllowed() );
		setName( original.getName() );
		setNullAllowed( original.getNullAllowed() );
		setPersistent( original.isPersistent() );
		// The copy sees the original's field properties through a SnapshotFieldProperties wrapper.
		setProperties( new SnapshotFieldProperties(original.getProperties()) );
		setSize( original.getSize() );
		setSQLName( original.getSQLName() );
		setType( original.getType() );
		setVisible( original.isVisible() );
		setActions( original.getActions() );
		setFilterType( original.getFilterType() );
		setLinkedFilters( original.getLinkedFilters() );
		// Assigned directly rather than through a setter; a null map from the original becomes an
		// empty one. This is a new HashMap holding the same Value objects.
		properties = 
				original.getPropertiesMap() == null
				? new HashMap<String, Value>()
				: new HashMap<>( original.getPropertiesMap() );
		setAllowCircles( original.getAllowCircles() );
		setAllowDuplicates( original.getAllowDuplicates() );
		setAllowedExtensions( original.getAllowedExtensions() );
		setPreferUrl( original.getPreferUrl() );
		setMandatoryCondition( original.getMandatoryCondition() );
		setListStyle( original.getListStyle() );
		setForceLayout( original.getForceLayout() );
		setTabs( original.getTabs() );
		setEnabled( original.isEnabled() );
		setHasValueSelection( original.hasValueSelection() );
		setRequired( original.isRequired() );
		setTargetDatastore( original.getTargetDatastore() );
		setTargetDocumentType( original.getTargetDocumentType() );
		setDocumentType( original.getDocumentType() );
		setUnspecifiedLinkType( original.getUnspecifiedLinkType() );
		setUnicode( original.getUnicode() );
	}
	
	
	/**
	 * Property name to value. FieldProperty lookups use the constant's name() as the key, so both
	 * getProperty forms read the same entries.
	 */
	private Map<String,Value> properties = new HashMap<>();
	private String name;
	private boolean isKey;
	private byte type;




	@Override
	public String getName() {
		return name;
	}
	
	public void setName( String name ) {
		this.name = name;
	}
	
	public boolean getIsKey() {
		return isKey;
	}

	@Override
	public boolean isKey() {
		return getIsKey();
	}
	
	public void setIsKey( boolean isKey ) {
		this.isKey = isKey;
	}

	@Override
	public byte getType() {
		return type;
	}
	
	public void setType( byte type ) {
		this.type = type;
	}
	
	/**
	 * Starts as Value.STRING, unlike the other byte field, type, which starts at 0.
	 */
	private byte defaultType = Value.STRING;
	private LocalizedString caption;
	private boolean visible;
	private boolean persistent;
	private boolean earlyLoad;
	private Integer size;
	private String SQLName;
	private FieldProperties fieldProperties;
	private boolean nullAllowed;
	private boolean descriptive;
	private Value defaultValue;
	private String allowedDocumentType;
	

	@Override
	public byte getDefaultType() {
		return defaultType;
	}
	
	public void setDefaultType( byte defaultType ) {
		this.defaultType = defaultType;
	}

	@Override
	public LocalizedString getCaption() {
		return caption;
	}
	
	public void setCaption( LocalizedString caption ) {
		this.caption = caption;
	}

	public boolean getVisible() {
		return visible;
	}
	
	public void setVisible( boolean visible ) {
		this.visible = visible;
	}
	
	@Override
	public boolean isVisible() {
		return getVisible();
	}

	public boolean getPersistent() {
		return persistent;
	}
	
	public void setPersistent( boolean persistent ) {
		this.persistent = persistent;
	}

	@Override
	public boolean isPersistent() {
		return getPersistent();
	}

	public boolean getEarlyLoad() {
		return earlyLoad;
	}
	
	public void setEarlyLoad( boolean earlyLoad ) {
		this.earlyLoad = earlyLoad;
	}
	
	@Override
	public boolean isEarlyLoad() {
		return getEarlyLoad();
	}

	@Override
	public Integer getSize() {
		return size;
	}
	
	public void setSize( Integer size ) {
		this.size = size;
	}

	@Override
	public String getSQLName() {
		return SQLName;
	}
	
	public void setSQLName( String SQLName ) {
		this.SQLName = SQLName;
	}

	@Override
	public FieldProperties getProperties() {
		return fieldProperties;
	}
	
	public void setProperties( FieldProperties fieldProperties ) {
		this.fieldProperties = fieldProperties;
	}

	@Override
	public Value getProperty( String property ) {
		return properties.get(property);
	}

	@Override
	public Value getProperty( String propertyName, Value defaultValue ) {
		// A key that is missing and a key stored with a null value both give defaultValue.
		Value value = properties.get(propertyName);
		if ( value == null ) {
			return defaultValue;
		} else {
			return value;
		}
	}

	@Override
	public Map<String,Value> getPropertiesMap() {
		return properties;
	}

	@Override
	public boolean getNullAllowed() {
		return nullAllowed;
	}

	public void setNullAllowed( boolean nullAllowed ) {
		this.nullAllowed = nullAllowed;
	}

	@Override
	public String formatAndLocalize( 
			Translator translator,
			Value value ) {
		return DocumentUtils.formatAndLocalize(
			translator,
			value, 
			this);
	}

	@Override
	public String formatAndLocalize( 
			String language,
			Value value ) {
		return DocumentUtils.formatAndLocalize(
				language,
				value, 
				this);
	}

	public boolean getDescriptive() {
		return descriptive;
	}

	public void setDescriptive( boolean descriptive ) {
		this.descriptive = descriptive;
	}

	@Override
	public boolean isDescriptive() {
		return getDescriptive();
	}

	@Override
	public Value getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue( Value defaultValue ) {
		// Stores the result of unlink() rather than the argument itself; a null argument throws
		// NullPointerException, which is why the copy constructor checks for null first.
		this.defaultValue = defaultValue.unlink();
	}

	@Override
	public String delocalizeValue( 
			Application application,
			String localizedValue) {
		return DocumentUtils.delocalizeValue(
				localizedValue, 
				this, 
				application);
	}

	@Override
	public String getAllowedDocumentType() {
		return allowedDocumentType;
	}

	public void setAllowedDocumentType( String allowedDocumentType ) {
		this.allowedDocumentType = allowedDocumentType;
	}

	@Override
	public ValueList getAvailableValues( Application application ) {
		// Always throws RuntimeException, as do the other two available-value methods below.
		throw new RuntimeException( "Not implemented" );
	}

	@Override
	public ValueList getAvailableValues( 
			Application application,
			Document contextDocument,
			FieldComponent fieldComponent ) {
		throw new RuntimeException( "Not implemented" );
	}

	@Override
	public MultiSelectSource getAvailableValueSource(
			Application application) {
		throw new RuntimeException( "Not implemented" );
	}

	private boolean linkingAllowed = true;

	@Override
	public boolean getLinkingAllowed() {
		return linkingAllowed;
	}

	public void setLinkingAllowed( boolean linkingAllowed ) {
		this.linkingAllowed = linkingAllowed;
	}

	private String captionsCategory;

	@Override
	public String getCaptionsCategory() {
		// With no explicit category the result is derived from the current name: name "Status"
		// gives "Value.Status", and a null name gives "Value.null".
		if ( captionsCategory == null ) {
			return "Value." + name;
		} else {
			return captionsCategory;
		}
	}

	
	public void setCaptionsCategory(String captionsCategory) {
		this.captionsCategory = captionsCategory;
	}
	
	/**
	 * A TreeSet with natural ordering, so any actions added are kept in their compareTo order;
	 * setActions replaces it with whatever set is passed.
	 */
	private Set<SimpleAction> actions = new TreeSet<>();
	private FilterComponentType filterType;
	private List<String> linkedFilters;

	@Override
	public Set<SimpleAction> getActions() {
		return actions;
	}
	
	public void setActions( Set<SimpleAction> actions ) {
		this.actions = actions;
	}
	

	@Override
	public FilterComponentType getFilterType() {
		return filterType;
	}
	

	public void setFilterType(FilterComponentType filterType) {
		this.filterType = filterType;
	}
	
	
	@Override
	public List<String> getLinkedFilters() {
		return linkedFilters;
	}
	

	public void setLinkedFilters(List<String> linkedFilters) {
		this.linkedFilters = linkedFilters;
	}
	

	@Override
	public void setProperty(String name, Value value) {
		// The String and boolean overloads below wrap their argument in a new Value before storing
		// it under the same map.
		properties.put(name, value);
	}


	@Override
	public void setProperty(String name, String value) {
		properties.put(name, new Value(value));
	}


	@Override
	public void setProperty(String name, boolean value) {
		properties.put(name, new Value(value));
	}
	
	private boolean allowCircles = false;

	private boolean allowDuplicates = false;

	/**
	 * Starts as the shared FieldProperties.DEFAULT_ALLOWED_EXTENSIONS set itself, not a copy;
	 * setAllowedExtensions swaps in the reference it is given.
	 */
	private Set<String> allowedExtensions = FieldProperties.DEFAULT_ALLOWED_EXTENSIONS;

	private boolean preferUrl = false;

	private String mandatoryCondition;

	private ListStyle listStyle;
	
	
	
	public void setAllowCircles(boolean allowCircles) {
		this.allowCircles = allowCircles;
	}


	@Override
	public boolean getAllowCircles() {
		return allowCircles;
	}


	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}


	@Override
	public boolean getAllowDuplicates() {
		return allowDuplicates;
	}


	public void setAllowedExtensions(Set<String> allowedExtensions) {
		this.allowedExtensions = allowedExtensions;
	}


	@Override
	public Set<String> getAllowedExtensions() {
		return allowedExtensions;
	}


	public void setPreferUrl(boolean preferUrl) {
		this.preferUrl = preferUrl;
	}


	@Override
	public boolean getPreferUrl() {
		return preferUrl;
	}


	@Override
	public String getMandatoryCondition() {
		return mandatoryCondition;
	}


	public void setMandatoryCondition( String mandatoryCondition ) {
		this.mandatoryCondition = mandatoryCondition;
	}


	@Override
	public void removeProperty( String property ) {
		properties.remove(property);
	}


	@Override
	public ListStyle getListStyle() {
		return listStyle;
	}


	public void setListStyle( ListStyle listStyle ) {
		this.listStyle = listStyle;
	}



	private boolean forceLayout = false;

	private Collection<String> tabs;

	private boolean enabled;

	private boolean hasValueSelection;

	private boolean required;

	private String targetDocumentType;

	private String targetDatastore;

	private String documentType;



	@Override
	public boolean getForceLayout() {
		return forceLayout;
	}


	public void setForceLayout( boolean forceLayout ) {
		this.forceLayout = forceLayout;
	}


	@Override
	public Collection<String> getTabs() {
		return tabs;
	}
	

	public void setTabs( Collection<String> tabs ) {
		this.tabs = tabs;
	}


	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}
	

	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	
	public void setHasValueSelection( boolean hasValueSelection ) {
		this.hasValueSelection = hasValueSelection;
	}


	@Override
	public boolean hasValueSelection() {
		return hasValueSelection;
	}

	
	
	@Override
	public String format(
			Translator translator, 
			Value value) {
		
		// Gives the same result as formatAndLocalize with the same translator.
		return formatAndLocalize(
				translator, 
				value);
	}


	@Override
	public Value parse(Translator translator, String userInput, int gridRow) {
		
		// The translator and grid row are ignored; the raw input is wrapped as a Value with no
		// parsing or validation.
		return new Value(userInput);
	}


	@Override
	public boolean showDocumentTypes() {
		return DocumentUtils.showDocumentTypes(this);
	}

	
	@Override
	public boolean isRequired() {
		return required;
	}


	public void setRequired(boolean required) {
		this.required = required;
	}


	@Override
	public Value getProperty(FieldProperty property) {
		// Uses the enum constant's name as the map key, so this matches the string overload called
		// with that name.
		return getProperty(property.name());
	}


	@Override
	public ValueType getValueType() {
		// Converts the legacy byte type code through ValueType.forLegacy.
		return ValueType.forLegacy(getType());
	}


	@Override
	public String getTargetDocumentType() {
		return targetDocumentType;
	}
	
	public void setTargetDocumentType(String targetDocumentType) {
		this.targetDocumentType = targetDocumentType;
	}


	@Override
	public String getTargetDatastore() {
		return targetDatastore;
	}
	

	public void setTargetDatastore(String targetDatastore) {
		this.targetDatastore = targetDatastore;
	}
	

	@Override
	public String getRelationName() {
		Value relationName = getProperty(FieldProperty.RelationName);
		// Falls back to the field name when the RelationName property counts as null to J.isNull.
		return J.isNull(relationName) ? getName() : relationName.stringValue();
	}


	@Override
	public String getDocumentType() {
		return documentType;
	}



	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}



	private boolean unspecifiedLinkType = false;
	/**
	 * A Boolean object rather than a primitive, so it can also hold null, which the copy
	 * constructor passes through unchanged.
	 */
	private Boolean unicode;

	@Override
	public boolean getUnspecifiedLinkType() {
		return unspecifiedLinkType;
	}
	

	public void setUnspecifiedLinkType( boolean unspecifiedLinkType ) {
		this.unspecifiedLinkType = unspecifiedLinkType;
	}
	
	
	@Override
	public Boolean getUnicode() {
		return unicode;
	}
	

	public void setUnicode( Boolean preferUnicode ) {
		this.unicode = preferUnicode;
	}




	@Override
	public Value boxValue( Object object ) {
		// Turns an arbitrary object into a Value using this field's settings, through
		// DocumentUtils.
		return DocumentUtils.boxValue(this, object);
	}



	
}
