/*
 * Presents one field slot of a Document as a DocumentField: it keeps the document and a fixed
 * field index, and most getters read a named property of that slot from the document, such as
 * "Size", "Caption" or "Query", falling back to a default when it is absent. Setters and
 * removeProperty pass straight through to the document. Selectable values come from a named query,
 * answered by the application's query cache, or a named collection, answered by its collection
 * manager. Actions and tabs are parsed from properties on first request and cached in this object,
 * so later property changes do not reach them.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentFieldActionKey;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.flyer2.FlyerFieldButtons;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.multiselect.MultiSelectSource;
import com.cyteto.v20.gui.multiselect.NamedCollectionMultiSelect;
import com.cyteto.v20.gui.multiselect.NamedQueryMultiSelect;
import com.cyteto.v20.gui.multiselect.QueryMultiSelect;
import com.cyteto.v20.gui.multiselect.StaticCollectionMultiSelect;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * A document field whose values and properties
 * are read from the given document.
 */
public class DocumentBasedField implements DocumentField {

    private static final long serialVersionUID = 1L;

    /**
     * Used when LinkingAllowed is absent or holds a null value.
     */
    private static final boolean DEFAULT_LINKING_ALLOWED = true;

    /**
     * All values and properties are read through this document at this index; the index does not
     * change after construction.
     */
    protected Document document;
    protected int index;

    /**
     * Null until first built by getActions or getTabs, and never rebuilt after that.
     */
    private Set<SimpleAction> actions;
    private Collection<String> tabs;

    /**
     * Only -1 is rejected; other negative or out-of-range indexes are accepted as given.
     */
    public DocumentBasedField( Document document, int index ) {
        this.document = document;
        this.index = index;
        if ( index == -1 ) {
            throw new RuntimeException( "Invalid field index: " + index );
        }
    }

    /**
     * Resolving the name through getIndex fails with the field name and document in the message,
     * instead of the bare -1 error from the index constructor.
     */
    public DocumentBasedField( Document document, String name ) {
        this( document, getIndex( document, name ) );
    }

    private static int getIndex( Document document, String name ) {
        int i = document.getIndex( name );
        if ( i == -1 ) {
            throw new RuntimeException( "Unknown field '" + name + "' in document " + document );
        }
        return i;
    }

    public String getName() {
        return document.getName( index );
    }

    public boolean isKey() {
        return document.isKey( index );
    }

    public byte getType() {
        return document.getType( index );
    }

    /**
     * A "Caption" property overrides the field name; either way the text is wrapped with the
     * "Document" category for translation.
     */
    public LocalizedString getCaption() {
        String caption = null;
        Value altCaption = document.getProperty(  index, "Caption" );
        if ( altCaption != null ) {
            caption = altCaption.stringValue();
        } else {
            caption = getName();
        }
        return new LocalizedString( "Document", caption );
    }

    /**
     * Only an explicit false hides the field; an absent property means visible.
     */
    public boolean isVisible() {
        Value visible = getProperty( "Visible" );
        if ( visible != null
                && ! visible.booleanValue() ) {
            return false;
        } else {
            return true;
        }
    }


    public boolean isPersistent() {
        return document.isPersistent( index );
    }

    public boolean isEarlyLoad() {
        return document.isEarlyLoad( index );
    }

    public boolean isRequired() {

        return document.isRequired( index );

    }

    /**
     * Returns null rather than 0 when unset, so callers can tell "no size" from a real size.
     */
    public Integer getSize() {
        Value value = document.getProperty( index, "Size" );
        if ( value != null ) {
            return new Integer( value.intValue() );
        } else {
            return null;
        }
    }

    public String getSQLName() {
        Value value = document.getProperty( index, "SQLName" );
        if ( value != null ) {
            return value.stringValue();
        } else {
            return null;
        }
    }

    public FieldProperties getProperties() {
        return document.getFieldProperties( index );
    }

    public Value getProperty( String propertyName ) {
        return document.getProperty( index, propertyName );
    }

    /**
     * The default is used only when no property is present; a property that exists but holds a
     * null Value is returned as is.
     */
    @Override
    public Value getProperty( String name, Value defaultValue ) {
        Value property = document.getProperty( index, name );
        if ( property == null ) {
            return defaultValue;
        } else {
            return property;
        }
    }

    @Override
    public void setProperty( String name, Value value ) {
        document.setProperty( index, name, value );
    }

    public Map<String,Value> getPropertiesMap() {
        return document.getProperties( index );
    }

    /**
     * Without a "Null" property the field accepts nulls.
     */
    public boolean getNullAllowed() {
        Value value = document.getProperty( index, "Null" );
        if ( value != null ) {
            return value.booleanValue();
        } else {
            return true;
        }
    }

    public String formatAndLocalize( Translator translator, Value value ) {
        return document.getLocalizedValue( index, value, translator );
    }

    public String formatAndLocalize( String language, Value value ) {
        return document.getLocalizedValue( index, value, language );
    }

    public boolean isDescriptive() {
        return document.isDescriptive( index );
    }

    /**
     * The default is whatever the backing document currently holds in this slot.
     */
    public Value getDefaultValue() {
        return document.getValue( index );
    }


    public String delocalizeValue(
            Application application, String localizedValue ) {

        return document.getValueForLocalization(
                index, localizedValue, application );

    }

    public String getAllowedDocumentType() {
        Value value = document.getProperty( index, "AllowedDocumentType" );
        if ( value != null ) {
            return value.stringValue();
        } else {
            return null;
        }
    }

    /**
     * True if either the Query or the Collection property passes J.notNull.
     */
    public boolean hasValueSelection() {
        return J.notNull( document.getProperty( index, "Collection" ) )
            || J.notNull( document.getProperty( index, "Query" ) );
    }

    public ValueList getAvailableValues( Application application ) {
        return getAvailableValues( application, null, null );
    }

    /**
     * Query takes priority over collection: first the component's query, then the field's Query
     * property, and only then the component's collection and the field's Collection property. For
     * example, a component with collection "Colors" on a field whose Query is "Active" still uses
     * the query "Active". A missing query result is logged and gives an empty list, as does having
     * no source at all.
     */
    public ValueList getAvailableValues( Application application, Document contextDocument, FieldComponent component ) {
        // Queries and collections are evaluated against the caller's document when given,
        // otherwise against the backing document.
        Document context = contextDocument != null ? contextDocument : document;
        String collectionName = null;
        String queryName = null;
        if ( component != null ) {
            collectionName = component.getCollection();
            queryName = component.getQuery();
        }
        if ( queryName == null ) {
            Value v = document.getProperty( index, "Query" );
            if ( J.notNull( v ) ) {
                queryName = v.stringValue();
            }
        }
        if ( queryName != null ) {
            CollectionDocument collectionDocument = application.getQueryCache().get( queryName, false, context );
            if ( collectionDocument != null ) {
                return collectionDocument.getCollection();
            } else {
                application.log( "Cannot get query result for query '" + queryName + "'" );
                return new ValueList();
            }
        } else {
            if ( collectionName == null ) {
                Value v = document.getProperty( index, "Collection" );
                if ( J.notNull( v ) ) {
                    collectionName = v.stringValue();
                }
            }
            if ( collectionName != null ) {
                return application.getCollectionManager().get( collectionName, context );
            } else {
                return new ValueList();
            }
        }

    }

    /**
     * Same query-before-collection order as getAvailableValues, but read from field properties
     * only; with neither, a link field offers the documents of its allowed type ("Type" in this
     * document's datastore, or "Datastore.Type"), any other field an empty static list.
     */
    public MultiSelectSource getAvailableValueSource( Application application ) {
        Value queryValue = document.getProperty( index, "Query" );
        if ( queryValue != null ) {
            return new NamedQueryMultiSelect( application, getCaption(), queryValue.stringValue(), document );
        } else {
            Value collectionValue = document.getProperty( index, "Collection" );
            if ( collectionValue != null ) {
                return new NamedCollectionMultiSelect( application, getCaption(), collectionValue.stringValue() );
            } else if ( getAllowedDocumentType() != null ) {
                // Prepending this document's datastore and taking the last two parts covers both
                // forms: in datastore "Main", "Customer" becomes Main/Customer and "Crm.Customer"
                // becomes Crm/Customer.
                String[] type = ( document.getDatastoreName() + "." + getAllowedDocumentType() ).split( "\\." );
                Query query = Query.create( type[ type.length - 1 ] );
                query.setDatastore( type[ type.length - 2 ] );
                return new QueryMultiSelect( application, getCaption(), query );
            } else {
                return new StaticCollectionMultiSelect( getCaption(), new ValueList(), application );
            }
        }

    }

    public String toString() {
        return getName();
    }

    /**
     * Only collection fields are remapped. A DefaultType property is converted with Value.type;
     * without one, an AllowedDocumentType makes the type DOCUMENT_LINK. If the result is still -1,
     * STRING is used.
     */
    public byte getDefaultType() {
        byte type = getType();
        if ( type == Value.COLLECTION ) {
            type = -1;
            Value defaultType = getProperty( "DefaultType" );
            if ( defaultType != null ) {
                type = Value.type( defaultType.stringValue() );
            } else {
                String allowedDocumentType = getAllowedDocumentType();
                if ( allowedDocumentType != null ) {
                    return Value.DOCUMENT_LINK;
                }
            }
            if ( type == -1 ) {
                return Value.STRING;
            } else {
                return type;
            }
        } else {
            return type;
        }
    }

    /**
     * A property holding a null value counts as unset here, not as false.
     */
    public boolean getLinkingAllowed() {
        Value linkingAllowed = getProperty( "LinkingAllowed" );
        if ( linkingAllowed != null
                && ! linkingAllowed.isNull() ) {
            return linkingAllowed.booleanValue();
        } else {
            return DEFAULT_LINKING_ALLOWED;
        }
    }

    /**
     * Without the property the category is derived from the name, e.g. field "Status" gives
     * "Value.Status".
     */
    public String getCaptionsCategory() {
        Value captionsCategory = getProperty( "CaptionsCategory" );
        if ( captionsCategory != null ) {
            return captionsCategory.stringValue();
        } else {
            return "Value." + getName();
        }
    }

    /**
     * Each property named "Action_<suffix>" becomes an action, with its icon taken from
     * "Icon_<suffix>"; for example, Action_Print with Icon_Print "printer" gives the action
     * "Print" with that icon. Values starting "actionEvent:Flyer_" instead expand into a folder
     * action, an upload action, or both, depending on the configured FlyerFieldButtons (Folder
     * when unset); those use the fixed icons "folder" and "upload". The set is built once and
     * reused.
     */
    public Set<SimpleAction> getActions() {
        if ( actions == null ) {
            actions = new TreeSet<>();
            Map<String,Value> properties = getPropertiesMap();
            if ( properties != null ) {
                for ( Map.Entry<String,Value> entry:properties.entrySet() ) {
                    String actionName = entry.getKey();
                    if ( actionName.startsWith( "Action_" ) ) {
                        String actionPostfix = J.after( actionName, "Action_" );
                        // String concatenation turns the Value into text; a null map value becomes
                        // the text "null".
                        String actionValue = "" + entry.getValue();
                        Value iconProperty = properties.get( "Icon_" + actionPostfix );
                        String icon = iconProperty == null ? null : iconProperty.stringValue();
                        if ( actionValue.startsWith( "actionEvent:Flyer_" ) ) {
                            String eventPostfix = J.after( actionValue, "actionEvent:Flyer_" );
                            VisualConfig visual = VisualConfig.getInstance( Server.getServer() );
                            FlyerFieldButtons flyerFieldButtons = visual.getFlyerFieldButtons();
                            if ( flyerFieldButtons == null ) {
                                flyerFieldButtons = FlyerFieldButtons.Folder;
                            }
                            if ( flyerFieldButtons == FlyerFieldButtons.Folder
                                    || flyerFieldButtons == FlyerFieldButtons.FolderAndUpload ) {
                                addAction( actions, "Action_" + actionPostfix, "actionEvent:Flyer_" + eventPostfix, "folder" );
                            }
                            if ( flyerFieldButtons == FlyerFieldButtons.Upload
                                    || flyerFieldButtons == FlyerFieldButtons.FolderAndUpload ) {
                                // The "_Upload" suffix keeps the upload action's name distinct
                                // from the folder action's, and its event uses the FlyerUpload_
                                // prefix with the same suffix.
                                addAction( actions, "Action_" + actionPostfix + "_Upload", "actionEvent:FlyerUpload_" + eventPostfix, "upload" );
                            }

                        } else {
                            addAction( actions, actionName, actionValue, icon);
                        }
                    }
                }
            }
        }
        return actions;
    }

    /**
     * Strips the "Action_" prefix for the action name, translates the caption under "Action", and
     * builds the access key from document type, field name and action name; "perform" is the icon
     * when none is given.
     */
    private void addAction( Set<SimpleAction> actions, String actionName,
            String actionValue, String icon ) {
        actionName = StringUtils.after( actionName, "Action_" );
        LocalizedString caption = new LocalizedString( "Action", actionName );
        AccessControlKey acl = new DocumentFieldActionKey( document.getType(), getName(), actionName );
        SimpleAction action = new SimpleAction
                (
                    actionName,
                    icon != null ? icon : "perform",
                    caption,
                    acl,
                    actionValue
                );
        actions.add( action );
    }

    /**
     * Returns null when FilterType is absent or names no known type; an unknown name is logged at
     * fatal level but not thrown.
     */
    public FilterComponentType getFilterType() {
        FilterComponentType filterComponentType = null;
        Value filterTypeProp = getProperty( "FilterType" );
        if ( filterTypeProp != null ) {
            try {
                filterComponentType = FilterComponentType.forName( filterTypeProp.stringValue() );
            } catch ( ClassNotFoundException ex ) {
                BsmLogger.logger.fatal(
                        "Invalid FilterTypeDefinition=\""
                        + filterTypeProp
                        + "\" in field '" + getName()
                        + "' of '" + document.getType() + "'", ex );
            }
        }
        return filterComponentType;
    }

    /**
     * Splits on spaces and commas and drops empty pieces, so "a, b c" gives [a, b, c]; an absent
     * property gives null, not an empty list.
     */
    public List<String> getLinkedFilters() {
        Value property = getProperty( "LinkedFilters" );
        if ( property != null ) {
            List<String> names = new ArrayList<String>();
            StringTokenizer tokens = new StringTokenizer( property.stringValue(), " ," );
            while ( tokens.hasMoreTokens() ) {
                names.add( tokens.nextToken() );
            }
            return names;
        } else {
            return null;
        }
    }

    /**
     * These convenience setters wrap the plain value in a Value and go through setProperty(String,
     * Value).
     */
    @Override
    public void setProperty(String name, String value) {
        setProperty( name, new Value( value ) );
    }

    @Override
    public void setProperty(String name, boolean value) {
        setProperty( name, new Value( value ) );
    }

    public boolean getAllowCircles() {
        Value property = getProperty( "AllowCircles" );
        return property != null ? property.booleanValue() : false;
    }

    public boolean getPreferUrl() {
        Value property = getProperty( "ShowLoadButton" );
        return property != null ? property.booleanValue() : false;
    }

    /**
     * A property replaces the default set entirely; entries may be separated by spaces, commas or
     * semicolons and are kept sorted, so "pdf; doc" gives {doc, pdf}. With no property, the
     * DEFAULT_ALLOWED_EXTENSIONS instance itself is returned.
     */
    public Set<String> getAllowedExtensions() {
        Set<String> extensions = FieldProperties.DEFAULT_ALLOWED_EXTENSIONS;
        Value property = getProperty( "AllowedExtensions" );
        if ( property != null ) {
            extensions = new TreeSet<String>();
            CollectionUtils.add( extensions, new StringTokenizer( property.stringValue(), " ,;" ) );
        }
        return extensions;
    }

    public boolean getAllowDuplicates() {
        Value property = getProperty( "AllowDuplicates" );
        return property != null ? property.booleanValue() : false;
    }

    public String getMandatoryCondition() {
        Value property = getProperty( "MandatoryCondition" );
        return property != null ? property.stringValue() : null;
    }

    public void removeProperty(String property) {
        document.removeProperty(index, property);
    }

    @Override
    public ListStyle getListStyle() {
        // Only collection fields have a list style; a CollectionField is built on each call to
        // read it.
        if ( getType() == Value.COLLECTION ) {
            CollectionField collectionField = new CollectionField( document, getName() );
            return collectionField.getStyle();
        } else {
            return null;
        }
    }

    @Override
    public boolean getForceLayout() {
        Value property = getProperty( "ForceLayout" );
        return property != null ? property.booleanValue() : false;
    }

    @Override
    public Collection<String> getTabs() {
        // The Tab property is split on commas with each name trimmed, so "Main, Details" gives
        // {Main, Details}; with no property the set stays empty, and it is cached either way.
        if ( tabs == null ) {
            tabs = new HashSet<String>();
            Value tabProperty = getProperty( "Tab" );
            if ( tabProperty != null ) {
                String tab = tabProperty.stringValue();
                for ( String tabName:J.tokenize( tab, "," ) ) {
                    tabs.add( tabName.trim() );
                }
            }
        }
        return tabs;
    }

    @Override
    public boolean isEnabled() {
        Value property = getProperty( "Enabled" );
        return property != null ? property.booleanValue() : true;
    }

    @Override
    public String format( Translator translator, Value value ) {
        return formatAndLocalize( translator, value );
    }
    
    @Override
    public Value parse( Translator translator, String userInput, int gridRow ) {
        // Translator and gridRow are ignored; the input is always kept as a string Value.
        return new Value( userInput );
    }

    @Override
    public boolean showDocumentTypes() {
        return DocumentUtils.showDocumentTypes( this );
    }

    /**
     * The enum constant's name is used as the property key.
     */
    @Override
    public Value getProperty( FieldProperty property ) {
        return getProperty( property.name() );
    }
    
    @Override
    public ValueType getValueType() {
        return ValueType.forLegacy( getType() );
    }
    
    /**
     * Only a single qualified type such as "Crm.Customer" yields a datastore, here from
     * J.beforeFirst. A plain type or a comma list gives null, unlike followLink, which falls back
     * to the current datastore.
     */
    @Override
    public String getTargetDatastore() {
        String documentType = getAllowedDocumentType();
        if ( documentType != null ) {
            if ( documentType.indexOf(',') != -1 ) {
                return null;
            }
            if ( documentType.indexOf('.') != -1 ) {
                return J.beforeFirst( documentType, "." );
            }
        }
        
        return null;
    }
    
    /**
     * A plain "Customer" is returned as is, "Crm.Customer" yields its part after the first dot,
     * and a comma list gives null.
     */
    @Override
    public String getTargetDocumentType() {
        String documentType = getAllowedDocumentType();
        if ( documentType != null ) {
            if ( documentType.indexOf(',') != -1 ) {
                return null;
            }
            if ( documentType.indexOf('.') == -1 ) {
                return documentType;
            }
            return J.afterFirst( documentType, "." );
        }
        
        return null;
    }
    
    @Override
    public String getRelationName() {
        Value property = getProperty( FieldProperty.RelationName );
        // The default joins document type and field name with no separator, e.g. type "Order" and
        // field "Items" give "OrderItems".
        return J.isNull( property ) ? document.getType() + getName() : property.stringValue();
    }

    @Override
    public String getDocumentType() {
        return document.getType();
    }
    
    @Override
    public boolean getUnspecifiedLinkType() {
        Value property = getProperty( FieldProperty.UnspecifiedLinkType );
        return J.isNull( property ) ? false : property.booleanValue();
    }
    
    @Override
    public Boolean getUnicode() {
        // Three states: null when unset, otherwise the property's boolean value.
        Value property = getProperty( FieldProperty.Unicode );
        return J.isNull( property ) ? null : property.booleanValue();
    }

    @Override
    public Value boxValue( Object object ) {
        return DocumentUtils.boxValue( this, object );
    }    
    
}
