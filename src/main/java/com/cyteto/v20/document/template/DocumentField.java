package com.cyteto.v20.document.template;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.multiselect.MultiSelectSource;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to the field of a document.
 * Objects implementing this interface obtain their data from a {@link
 * DocumentTemplate} implementation.
 */
public interface DocumentField extends ValueFormat, Serializable {

    String getName();
    boolean isKey();
    /**
     * Type code of the field, the same byte kind passed to Value.typeName.
     */
    byte getType();
    byte getDefaultType();
    LocalizedString getCaption();
    boolean isVisible();
    boolean isPersistent();
    boolean isEarlyLoad();
    Integer getSize();
    String getSQLName();
    FieldProperties getProperties();
    /**
     * Returns null when the property is not set.
     */
    Value getProperty( String name );
    Value getProperty( FieldProperty fieldProperty );
    /**
     * Returns defaultValue when the property is not set.
     */
    Value getProperty( String name, Value defaultValue );
    void setProperty( String name, Value value );
    void setProperty( String name, String value );
    void setProperty( String name, boolean value );
    Map<String, Value> getPropertiesMap();
    boolean getNullAllowed();
    String formatAndLocalize( Translator translator, Value value );
    String formatAndLocalize( String language, Value value );
    boolean isDescriptive();
    Value getDefaultValue();

    /**
     * Returns the original value for a localized value. This is useful for
     * choices. In Germany you may get a value "Ja" for a Bool but internally
     * it is stored as "true".
     */
    String delocalizeValue(Application application, String value);

    /**
     * The allowed document type. Can be null for all types.
     */
    String getAllowedDocumentType();


    /**
     * True, if the field has a choice or bool selection.
     */
    boolean hasValueSelection();

    /**
     * For a list of documents link or choice it returns all available
     * options. Returns null otherwise.
     */
    ValueList getAvailableValues(Application application );

    /**
     * Returns the set of values the field can obtain including for list values and document link values those
     * that have a true condition.
     * @return the set of possible values
     */
    ValueList getAvailableValues( Application application, Document document, FieldComponent component);

    /**
     * The source of the available values.
     */
    MultiSelectSource getAvailableValueSource(Application application);
    boolean getLinkingAllowed();
    String getCaptionsCategory();
    Set<SimpleAction> getActions();

    /**
     * The filter type.
     */
    FilterComponentType getFilterType();

    /**
     * List of filter names that are linked with this field.
     */
    List<String> getLinkedFilters();

    /**
     * Determines whether the same document can be linked multiple times.
     */
    boolean getAllowDuplicates();

    boolean getAllowCircles();
    boolean getPreferUrl();
    Set<String> getAllowedExtensions();
    String getMandatoryCondition();
    /**
     * Removes the named property from this field.
     */
    void removeProperty( String name );
    ListStyle getListStyle();
    boolean getForceLayout();
    Collection<String> getTabs();

    /**
     * Determines whether the field can be edited.
     */
    boolean isEnabled();
    /**
     * Determines whether the field is required.
     */
    boolean isRequired();
    ValueType getValueType();

    /**
     * The datastore where the target document is located.
     */
    String getTargetDatastore();

    /**
     * The document type that can be referenced with the list or link.
     */
    String getTargetDocumentType();

    String getRelationName();
    String getDocumentType();

    /**
     * When creating a document link with an absolute document its type may not be
     * specified yet. This property needs to be true then.
     */
    boolean getUnspecifiedLinkType();


    Boolean getUnicode();


    /**
     * Wraps a plain Java object as a Value for this field.
     */
    Value boxValue( Object value );
}
