/*
 * Holds one document's field values in an array of Value objects, indexed by the positions of a
 * DocumentTemplate, which also supplies names, types, keys, persistence and field properties. In
 * early-load mode the array holds only the template's early-loaded fields. Every index-based
 * access then maps a real template index to an internal slot through real2early and raises
 * EarlyLoadException for fields not yet loaded. expand merges fully loaded data into the array and
 * leaves early-load mode, after which indices map one to one. The copy constructor builds
 * duplicates and decides per field whether to copy the value, keep a changed value from older
 * data, or create an empty value of the field's type.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.data.DocumentEntry;
import com.cyteto.v20.document.data.SimpleEntry;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.StringList;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the DocumentData object that uses an array of
 * objects to store the document values.
 */
public class SimpleDocumentData extends DocumentData {

    private static final long serialVersionUID = 1L;

    
    /**
     * Internal slots: in early-load mode slot i holds the field at template index early2real(i);
     * otherwise slot i holds template field i.
     */
    private Value[] values;
    /**
     * While true, values is shorter than the template and lookups go through the template's
     * early/real index mapping; expand sets it to false.
     */
    private boolean earlyLoad = false;

    /**
     *
     * Constructor method creates values for the early loaded fields only if
     * earlyLoad is set, otherwise for all fields of the template. Values are
     * created according to their type and initialized with default value if
     * available.
     *
     * @param template
     * @param earlyLoad
     * @param clientId
     */
    public SimpleDocumentData(DocumentTemplate template, boolean earlyLoad, String clientId) {
        // The first superclass argument is null here, whereas the copy constructor passes the
        // source's access rights.
        super(null, clientId);
        this.template = template;
        this.earlyLoad = earlyLoad;
        if (earlyLoad) {
            // Example: a template with 10 fields, 3 of them early-loaded, gets a 3-slot array, and
            // slot 1 holds the field at early2real(1).
            values = new Value[template.getEarlyLoadCount()];
            for (int i = 0; i < values.length; i++) {
                int index = template.early2real(i);
                DocumentField field = template.getField(index);
                // Each slot gets a fresh value of the field's type, and the default, when present,
                // is applied to it with setValue, so the slot is a new Value object even when a
                // default exists.
                values[i] = Value.create(field.getType());
                Value defaultValue = field.getDefaultValue();
                if (defaultValue != null) {
                    values[i].setValue(defaultValue);
                }

            }
        } else {
            int templateSize = template.size();
            values = new Value[templateSize];
            for (int i = 0; i < templateSize; i++) {
                DocumentField field = template.getField(i);
                values[i] = Value.create(field.getType());

                if (field.getDefaultValue() != null) {
                    values[i].setValue(field.getDefaultValue());
                }
            }
        }
    }

    /**
     * Creates a copy of the given DocumentData object.
     * <p>
     * The copy mode selects which field values are copied; values which are
     * not copied are created empty with the field type.
     * <p>
     * If overwriteChangedValues is false, changed field values of the
     * parameter oldData are kept in the copy.
     * <p>
     * see also description in DocumentData.duplicate
     *
     *
     * Note: Original document might be early loaded
     *
     * @param newData
     * @param copyMode
     * @param overwriteChangedValues
     * @param oldData
     */
    public SimpleDocumentData(DocumentData newData, byte copyMode, boolean overwriteChangedValues, DocumentData oldData) throws EarlyLoadException {
        // Access rights and client id come from the source document.
        super(newData.getAccessRights (), newData.getClientId());
        // The copy inherits the source's early-load state, so its array has the same layout as the
        // source's and realIndex maps slot i back to its template field.
        earlyLoad = newData.isEarlyLoad();

        template = newData.getTemplate();
        // In early-load mode newData.size() returns the full template size, not the number of
        // loaded slots, so the early-load count of the template is used instead.
        int size = earlyLoad ? template.getEarlyLoadCount() : newData.size();
        values = new Value[size];
        for (int i = 0; i < size; i++) {
            //Internal index != real index if doc is early loaded
            int realIndex = earlyLoad ? template.early2real(i) : i;

            // getI takes the real template index, so for an early-loaded source it resolves
            // through the source's own mapping.
            Value newValue = newData.getI(realIndex);

            //a changed value from the old data is kept and
            //not replaced by the value from the original document
            if (!overwriteChangedValues) {
                // oldData is matched by field name, not position, so it may use a different
                // layout; it must be non-null whenever overwriteChangedValues is false.
                Value oldValue = oldData.getS(newData.getName(realIndex));
                if (oldValue.hasChanged()) {
                    // The kept value is recreated from the old one and marked changed again, so
                    // the copy still reports the edit.
                    values[i] = Value.create(oldValue);
                    values[i].setChanged();
                }
            }

            // Reached when overwriteChangedValues is true or when the old value was unchanged.
            if (values[i] == null) {//if not changed, process value from original document

                // Any copy mode not tested below keeps this default of true and copies the value.
                boolean copyToDuplicate = true;
                if (copyMode == COPY_NONE) {
                    copyToDuplicate = false;
                } else if (copyMode == COPY_KEYS) {
                    copyToDuplicate = newData.isIKey(realIndex);
                } else if (copyMode == COPY_ALL) {
                    copyToDuplicate = true;
                } else if (copyMode == COPY_ALL_PERSISTENT) {
                    copyToDuplicate = true;
                } else if (copyMode == COPY_DEFAULT || copyMode == COPY_DEFAULT_PERSISTENT) {
                    // Under the default modes, collection fields are not copied unless the field
                    // property CopyToDuplicate says so; that property, when present, overrides the
                    // type-based choice in either direction.
                    if (newValue.getType() == Value.COLLECTION) {
                        copyToDuplicate = false;
                    }

                    Value copyToDuplicateValue = newData
                            .getProperty(realIndex, "CopyToDuplicate");
                    if (copyToDuplicateValue != null) {
                        copyToDuplicate = copyToDuplicateValue.booleanValue();
                    }
                }

                boolean copyOnlyPersistent = false;
                boolean isPersistent = true;

                // Only the two persistent modes restrict copying to persistent fields; for every
                // other mode isPersistent stays true and the persistence test passes.
                if (copyMode == COPY_ALL_PERSISTENT || copyMode == COPY_DEFAULT_PERSISTENT) {
                    copyOnlyPersistent = true;
                    isPersistent = newData.isPersistent(realIndex);
                }

                // The condition reduces to copyToDuplicate and (field persistent or mode not
                // persistent-only). Example: COPY_ALL_PERSISTENT on a non-persistent field gives
                // true && (false || false), so the copy gets an empty value.
                if (copyToDuplicate && (isPersistent || !isPersistent && !copyOnlyPersistent)) {

                    values[i] = Value.create(newValue);
                } else {
                    // Fields that are not copied still get a slot: an empty value of the source
                    // value's type.
                    values[i] = Value.create(newValue.getType());
                }

            }
        }
    }

    /**
     * In early-load mode this reports the full template size, not the number of loaded slots, so
     * callers can loop over real indices.
     */
    @Override
    public int size() {
        if (earlyLoad) {
            return template.size();
        } else {
            return values.length;
        }
    }

    /**
     * Example: if real2early maps 5 to 1, getI(5) reads slot 1; an index that real2early maps to
     * -1 throws EarlyLoadException carrying that field's name.
     */
    @Override
    public Value getI(int index) throws EarlyLoadException {
        if (earlyLoad) {
            int earlyIndex = template.real2early(index);
            if (earlyIndex == -1) {
                throw new EarlyLoadException(template.getName(index));
            }
            return values[earlyIndex];
        } else {
            return values[index];
        }
    }

    /**
     * Outside early-load mode, an unknown field name fails with a RuntimeException naming the
     * field and the document type. In early-load mode, a field that is not loaded raises
     * EarlyLoadException.
     */
    @Override
    public Value getS(String field) throws EarlyLoadException {
        if (earlyLoad) {
            int earlyIndex = template.real2early(template.getIndex(field));
            if (earlyIndex == -1) {
                throw new EarlyLoadException();
            }
            return values[earlyIndex];
        }
        int index = template.getIndex(field);
        if (index == -1) {
            throw new RuntimeException("Field '" + field + "' not available in document type '" + template.getType() + "'");
        }
        return values[index];
    }

    /**
     * Delegates to the template, independent of the value array and of the early-load state.
     */
    @Override
    public boolean has(String field) {
        return template.hasValue(field);
    }

    @Override
    public boolean has(int index) {
        return template.hasValue(index);
    }

    @Override
    public String getName(int index) {
        return template.getName(index);
    }

    @Override
    public int getIndex(String field) {
        return template.getIndex(field);
    }

    @Override
    public Value getProperty(String property) {
        return template.getProperty(property);
    }

    @Override
    public Map<String, Value> getProperties() {
        return template.getProperties();
    }

    @Override
    public void setProperty(String property, Value value) {
        throw new NullPointerException("Assertion failed: setProperty method is not implemented in SimpleDocumentData class");
    }

    @Override
    public void setProperties(Map<String, Value> properties) {
        throw new NullPointerException("Assertion failed: setProperties method is not implemented in SimpleDocumentData class");
    }

    @Override
    public void removeProperty(String property) {
        throw new NullPointerException("Assertion failed: removeProperty method is not implemented in SimpleDocumentData class");
    }

    /**
     * Field properties come from the template field at the real index, so they are available even
     * for fields that are not loaded; the copy constructor relies on this when it reads
     * CopyToDuplicate.
     */
    @Override
    public Value getProperty(int index, String property) {
        DocumentField field = template.getField(index);
        return field.getProperty(property);
    }

    @Override
    public Value getProperty(String field, String property) {
        return template.getField(field).getProperty(property);
    }

    @Override
    public Map<String, Value> getIProperties(int index) {
        return template.getField (index).getPropertiesMap ();
    } 
    
    @Override
    public Map<String, Value> getSProperties(String field) {
        return template.getField (field).getPropertiesMap ();
    }     
    
    
    @Override
    public void setIProperty(int index, String property, Value value) {
        throw new NullPointerException("Assertion failed: setProperty method is not implemented in SimpleDocumentData class");
    }

    @Override
    public void setSProperty (String field, String property, Value value) {
        throw new NullPointerException("Assertion failed: setProperty method is not implemented in SimpleDocumentData class");
    }
    
    @Override
    public void removeProperty(int index, String property) {
        throw new NullPointerException("Assertion failed: removeProperty method is not implemented in SimpleDocumentData class");
    }

    @Override
    public void removeProperty(String field, String property) {
        throw new NullPointerException("Assertion failed: removeProperty method is not implemented in SimpleDocumentData class");
    }

    @Override
    public DocumentTemplate getTemplate() {
        return template;
    }

    @Override
    public void setTemplate(DocumentTemplate template) {
        throw new NullPointerException("Assertion failed: setTemplate is not implemented in SimpleDocumentData class");
    }

    /**
     * Most methods here dereference template, so link must supply a template again before this
     * data is used.
     */
    @Override
    public void unlink() {
        template = null;
    }

    @Override
    public void link(DocumentTemplate template) {
        this.template = template;
    }

    @Override
    public boolean isIKey(int index) {
        return template.isKey(index);
    }

    @Override
    public boolean isSKey(String field) {
        return template.isKey(field);
    }

    @Override
    public boolean isPersistent(int index) {
        return template.getField(index).isPersistent();
    }

    @Override
    public byte getIType(int index) {
        return template.getType(index);
    }

    @Override
    public byte getSType(String field) {
        return template.getType(field);
    }

    @Override
    public void add(String field, Value value, boolean isKey, boolean isPersistent) {
        throw new NullPointerException("Assertion failed: add method is not implemented in SimpleDocumentData class");
    }

    @Override
    public void remove(int index) {
        throw new NullPointerException("Assertion failed: remove method is not implemented in SimpleDocumentData class");
    }

    public void remove(String field) {
        throw new NullPointerException("Assertion failed: remove method is not implemented in SimpleDocumentData class");
    }

    @Override
    public void move(String field, String target) {
        throw new NullPointerException("Assertion failed: move method is not implemented in SimpleDocumentData class");
    }

    /**
     * This object is the source of the copied values, and originalData is the source of changed
     * values to keep; the copy constructor applies the per-field rules.
     */
    @Override
    public DocumentData duplicate(byte copyMode, DocumentData originalData, boolean overwriteChangedValues) throws EarlyLoadException {
        return new SimpleDocumentData(this, copyMode, overwriteChangedValues, originalData);
    }

    /**
     * Meant for early-loaded data. When called on fully loaded data it logs, then returns if the
     * array matches the template size and throws otherwise.
     */
    @Override
    public void expand(DocumentData loadedData) {
        if (!earlyLoad) {
            BsmLogger.logger.fatal("Assertion failed: document is already fully loaded");
            if (template.size() != values.length) {
                throw new NullPointerException("document " + template.getType() + " is marked as fully loaded but is missing some fields (" + values.length + "/" + template.size() + ")");
            } else {
                return;
            }
        }

        // Builds a full-size array: early-loaded fields keep their existing Value objects,
        // including any edits, and the rest are taken from loadedData at the same real index.
        Value[] newValues = new Value[template.size()];
        for (int i = 0; i < newValues.length; i++) {
            int earlyIndex = template.real2early(i);
            if (earlyIndex == -1) {
                try {
                    newValues[i] = loadedData.getI(i);
                } catch (EarlyLoadException ex) {
                }
            } else {
                newValues[i] = values[earlyIndex];
            }
        }
        // The array is replaced before the flag is cleared, so size, getI and getS switch to the
        // new one-to-one layout together.
        values = newValues;
        earlyLoad = false;

    }

    @Override
    public boolean isEarlyLoad() {
        return earlyLoad;
    }

    /**
     * Lists each internal slot next to the real index that early2real gives for it.
     */
    public String debug() {
        StringBuffer result = new StringBuffer();
        result.append("SimpleDocumentData, Template=" + template.toString() + "\n");
        result.append("EarlyLoad=" + earlyLoad + "\n");
        result.append("Values:\n");
        for (int i = 0; i < values.length; i++) {
            result.append("index internal/real=" + i + "/" + template.early2real(i) + " " + values[i] + "\n");
        }
        return result.toString();
    }
    
    
    @Override
    public List <Integer> getKeyIndexes () {
        return template.getKeyIndexes ();
    }
    
    @Override
    public FieldProperties getFieldProperties (int index) {
        return template.getField (index).getProperties ();
    }    
    
    
    @Override
    public GeneralAccessRights getGeneralAccessRights () {
        return template.getGeneralAccessRights();
    }


    @Override
    public CreateAccessRights getCreateAccessRights () {
        return template.getCreateAccessRights();
    }


    @Override
    public boolean getUseAccessRights () {
        return template.getUseAccessRights();
    }

    
    /**
     * Lists slots by internal index, which equals the real index only when the data is not
     * early-loaded.
     */
    @Override
    public String toString () {
        StringList result = new StringList ( "\n" );

        result.add ( "SimpleDocumentData" );
        result.add ( "  Template: " + template );
        result.add ( "  EarlyLoad: " + earlyLoad );
        
        for ( int i=0; i<values.length; i++ ) {
            result.add ( "  " + i + ": " + values [ i ] );
        }
        
        return result.toString ();
    }



    @Override
    public Iterator < String > getNames () {
        return template.getNames ();
    }


    /**
     * Iteration needs fully loaded data; the iterator's constructor throws EarlyLoadException in
     * early-load mode.
     */
    @Override
    public Iterator < DocumentEntry > getEntries () throws EarlyLoadException {
        return new FieldIterator ( this );
    }
    
    
    @Override
    public DocumentEntry getEntry ( String name ) throws EarlyLoadException {
        return new SimpleEntry ( this, name );
    }
    
    

    /**
     * Walks real indices 0 to size()-1 and wraps each in a SimpleEntry; i starts at -1, so the
     * first next() yields index 0.
     */
    private class FieldIterator implements Iterator < DocumentEntry > {

        int i = -1;
        private SimpleDocumentData data;
        private int size;

        public FieldIterator ( SimpleDocumentData data ) throws EarlyLoadException {
            this.data = data;
            size = data.size ();
            if ( data.earlyLoad ) {
                throw new EarlyLoadException ();
            }
        }


        public boolean hasNext () {
            return i < size - 1;
        }


        public DocumentEntry next () {
            i++;

            DocumentEntry entry = null;
            try {
                // The data was fully loaded when the iterator was built; if creating the entry
                // still fails, the exception is logged and null is returned as the entry.
                entry = new SimpleEntry ( data, i );
            } catch ( EarlyLoadException ex ) {
                BsmLogger.logger.fatal ( "" + ex, ex );
            }

            return entry;
        }


        public void remove () {
            throw new UnsupportedOperationException ();
        }
    }
}
