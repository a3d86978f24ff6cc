/*
 * Wraps a document field and answers nearly every call by forwarding it to that field. The
 * early-load flag is the exception: it is copied from the wrapped field at construction and can
 * then be changed with setEarlyLoad without touching the shared field. Property setters and
 * removeProperty write through to the wrapped field, so their effects reach every holder of it.
 * boxValue hands the wrapper itself to DocumentUtils rather than the wrapped field.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.multiselect.MultiSelectSource;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EarlyLoadField implements DocumentField {
    
    private final static long serialVersionUID = 1L;
    
    /**
     * Receives every delegated call; never reassigned after construction.
     */
    private DocumentField master;
    
    /**
     * Starts as the master's flag and then changes only through setEarlyLoad; later changes to the
     * master's own flag are not seen here.
     */
    private boolean earlyLoad;

    /**
     * A null master fails here, since its flag is read at once.
     */
    public EarlyLoadField( DocumentField master ) {
        this.master = master;
        this.earlyLoad = master.isEarlyLoad();
    }

    /**
     * Name, key status and SQL name all come from the master, so the wrapper reports the same
     * identity as the field it wraps.
     */
    @Override
    public String getName() {
        return master.getName();
    }

    @Override
    public boolean isKey() {
        return master.isKey();
    }

    @Override
    public byte getType() {
        return master.getType();
    }

    @Override
    public byte getDefaultType() {
        return master.getDefaultType();
    }

    @Override
    public LocalizedString getCaption() {
        return master.getCaption();
    }

    @Override
    public boolean isVisible() {
        return master.isVisible();
    }

    @Override
    public boolean isPersistent() {
        return master.isPersistent();
    }

    /**
     * The only getter answered from the wrapper's own state.
     */
    @Override
    public boolean isEarlyLoad() {
        return earlyLoad;
    }

    @Override
    public Integer getSize() {
        return master.getSize();
    }

    @Override
    public String getSQLName() {
        return master.getSQLName();
    }

    @Override
    public FieldProperties getProperties() {
        return master.getProperties();
    }

    /**
     * All three property lookups, by name, with a default, and by FieldProperty, are answered by
     * the master.
     */
    @Override
    public Value getProperty( String name ) {
        return master.getProperty( name );
    }

    @Override
    public Value getProperty( String property,
                              Value defaultValue ) {

        return master.getProperty( property, defaultValue );
        
    }

    @Override
    public Map<String, Value> getPropertiesMap() {
        return master.getPropertiesMap();
    }

    @Override
    public boolean getNullAllowed() {
        return master.getNullAllowed();
    }

    @Override
    public String formatAndLocalize( Translator translator, Value value ) {
        return master.formatAndLocalize( translator, value );
    }

    @Override
    public boolean isDescriptive() {
        return master.isDescriptive();
    }

    @Override
    public Value getDefaultValue() {
        return master.getDefaultValue();
    }

    @Override
    public String delocalizeValue( Application application, String localizedValue ) {
        return master.delocalizeValue( application, localizedValue );
    }

    /**
     * Changes this wrapper only; the master's flag stays as it was.
     */
    public void setEarlyLoad( boolean earlyLoad ) {
        this.earlyLoad = earlyLoad;
    }

    @Override
    public String getAllowedDocumentType() {
        return master.getAllowedDocumentType();
    }

    /**
     * Both overloads pass their application and context through unchanged.
     */
    @Override
    public ValueList getAvailableValues( Application application ) {
        return master.getAvailableValues( application );
    }

    @Override
    public ValueList getAvailableValues( Application application,
                                         Document contextDocument,
                                         FieldComponent fieldComponent )
    {
        return master.getAvailableValues( application, contextDocument, fieldComponent );
    }

    @Override
    public MultiSelectSource getAvailableValueSource( Application application ) {
        return master.getAvailableValueSource( application );
    }

    @Override
    public boolean getLinkingAllowed() {
        return master.getLinkingAllowed();
    }

    @Override
    public String getCaptionsCategory() {
        return master.getCaptionsCategory();
    }

    @Override
    public Set<SimpleAction> getActions() {
        return master.getActions();
    }

    @Override
    public FilterComponentType getFilterType() {
        return master.getFilterType();
    }

    @Override
    public List<String> getLinkedFilters() {
        return master.getLinkedFilters();
    }

    /**
     * Writes through to the master, so every other holder of that field sees the new value.
     */
    @Override
    @SuppressWarnings( "deprecation" )
    public void setProperty( String name,
                             Value value ) {

        master.setProperty( name, value );

    }

    /**
     * The string is wrapped in a Value and passed to the master's Value overload.
     */
    @Override
    @SuppressWarnings( "deprecation" )
    public void setProperty( String id,
                             String value ) {

        master.setProperty( id, new Value( value ) );

    }

    /**
     * Same as above, for a boolean.
     */
    @Override
    @SuppressWarnings( "deprecation" )
    public void setProperty( String id,
                             boolean value ) {

        master.setProperty( id, new Value( value ) );

    }

    @Override
    public boolean getAllowCircles() {
        // Link rules such as circles and duplicates are read from the master on each call, so they
        // follow its current settings.
        return master.getAllowCircles();
    }

    @Override
    public boolean getAllowDuplicates() {
        return master.getAllowDuplicates();
    }

    @Override
    public Set<String> getAllowedExtensions() {
        return master.getAllowedExtensions();
    }

    @Override
    public boolean getPreferUrl() {
        return master.getPreferUrl();
    }

    @Override
    public String getMandatoryCondition() {
        return master.getMandatoryCondition();
    }

    /**
     * Also changes the master, not just this wrapper.
     */
    @Override
    public void removeProperty( String property ) {
        master.removeProperty( property );
    }

    @Override
    public ListStyle getListStyle() {
        return master.getListStyle();
    }

    @Override
    public boolean getForceLayout() {
        return master.getForceLayout();
    }

    @Override
    public Collection<String> getTabs() {
        return master.getTabs();
    }

    /**
     * Formatting by language goes straight to the master, like the translator overload.
     */
    @Override
    public String formatAndLocalize( String language,
                                     Value value ) {

        return master.formatAndLocalize( language, value );

    }

    /**
     * Enabled and value-selection state are read from the master on every call.
     */
    @Override
    public boolean isEnabled() {

        return master.isEnabled();

    }

    @Override
    public boolean hasValueSelection() {

        return master.hasValueSelection();

    }

    /**
     * Goes through this wrapper's formatAndLocalize, which in turn calls the master's translator
     * overload.
     */
    @Override
    @SuppressWarnings( "deprecation" )
    public String format( Translator translator,
                          Value value ) {

        return formatAndLocalize( translator, value );

    }

    /**
     * The input, translator and grid row are passed on to the master, which parses the input.
     */
    @Override
    public Value parse( Translator translator,
                        String userInput,
                        int gridRow ) {

        return master.parse( translator, userInput, gridRow );

    }

    /**
     * Shows the master's text, so output does not tell the wrapper apart from the field.
     */
    @Override
    public String toString() {
        return master.toString();
    }

    @Override
    public boolean showDocumentTypes() {
        return master.showDocumentTypes();
    }

    @Override
    public boolean isRequired() {
        return master.isRequired();
    }

    @Override
    public Value getProperty( FieldProperty property ) {
        return master.getProperty( property );
    }

    @Override
    public ValueType getValueType() {
        return master.getValueType();
    }

    /**
     * Link targets and relation name come from the master unchanged.
     */
    @Override
    public String getTargetDatastore() {
        return master.getTargetDatastore();
    }

    @Override
    public String getTargetDocumentType() {
        return master.getTargetDocumentType();
    }
    @Override
    public String getRelationName() {
        return master.getRelationName();
    }

    @Override
    public String getDocumentType() {
        return master.getDocumentType();
    }

    @Override
    public boolean getUnspecifiedLinkType() {
        return master.getUnspecifiedLinkType();
    }
    
    /**
     * Boxed, so whatever the master returns, null included, is passed on unchanged.
     */
    @Override
    public Boolean getUnicode() {
        return master.getUnicode();
    }
    
    /**
     * Passes this wrapper, not the master, so DocumentUtils sees the wrapper's early-load flag if
     * it asks for it.
     */
    @Override
    public Value boxValue( Object object ) {
        return DocumentUtils.boxValue( this, object );
    }
    
}
