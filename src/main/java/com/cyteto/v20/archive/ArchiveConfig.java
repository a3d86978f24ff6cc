/*
 * Wraps one configuration document of type ArchiveConfig, read from and written to the
 * ConfigDatastore, and exposes its named fields as typed properties. Setters change only the
 * in-memory document, and nothing persists until save. reload replaces the document with the
 * stored copy and drops unsaved changes. ArchiveManager reads Active, Dir, the type lists and
 * DefaultHandlerFor from here whenever it rebuilds its rules.
 */
package com.cyteto.v20.archive;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Collection;

public class ArchiveConfig {


    /**
     * Backing document; every getter and setter reads or writes a field of it by name.
     */
    private Document data;

    private ConfigDatastore configDatastore;

    private String name;



    /**
     * Loads by name; reload needs configDatastore and name assigned first.
     */
    public ArchiveConfig(ConfigDatastore configDatastore, String name) {
        this.configDatastore = configDatastore;
        this.name = name;
        reload();
    }



    /**
     * Wraps an already loaded document and takes the name from its Name field, so data must be
     * assigned before getName runs. A later reload fetches the document again by that name.
     */
    public ArchiveConfig(ConfigDatastore configDatastore, Document document) {
        this.configDatastore = configDatastore;
        this.data = document;
        this.name = getName();
    }



    public String getName() {
        return data.stringValue("Name");
    }



    public boolean getActive() {
        return data.booleanValue("Active");
    }



    public void setActive(boolean value) {
        data.setValue("Active", value);
    }



    public String getDescription() {
        return data.stringValue("Description");
    }



    public void setDescription(String value) {
        data.setValue("Description", value);
    }



    public String getDir() {
        return data.stringValue("Dir");
    }



    public void setDir(String value) {
        data.setValue("Dir", value);
    }



    public ValueList getDefaultHandlerFor() {
        return data.collectionValue("DefaultHandlerFor");
    }



    public void setDefaultHandlerFor(ValueList value) {
        data.setValue("DefaultHandlerFor", value);
    }



    public ValueList getIncludedTypes() {
        return data.collectionValue("IncludedTypes");
    }



    public void setIncludedTypes(ValueList value) {
        data.setValue("IncludedTypes", value);
    }



    /**
     * Sets the same field as the ValueList overload, from a plain collection.
     */
    public void setIncludedTypes(Collection<Value> value) {
        data.setValue("IncludedTypes", value);
    }



    public ValueList getExcludedTypes() {
        return data.collectionValue("ExcludedTypes");
    }



    public void setExcludedTypes(ValueList value) {
        data.setValue("ExcludedTypes", value);
    }



    public void setExcludedTypes(Collection<Value> value) {
        data.setValue("ExcludedTypes", value);
    }



    public boolean getDeleteOverride() {
        return data.booleanValue("DeleteOverride");
    }



    public void setDeleteOverride(boolean value) {
        data.setValue("DeleteOverride", value);
    }



    public int getVersion() {
        return data.intValue("Version");
    }



    public void setVersion(int value) {
        data.setValue("Version", value);
    }



    /**
     * Replaces the document with a fresh copy from the store, discarding unsaved setter changes.
     */
    public void reload() {
        data = configDatastore.getConfigDocument("ArchiveConfig", name);
    }



    public void save() {
        // A failed save is logged and rethrown, so callers can tell it was not stored.
        try {
            data.save(true);
        } catch (Exception ex) {
            BsmLogger.log(ex);
            throw new IllegalStateException("Saving ArchiveConfig failed", ex);
        }
    }



    /**
     * Sort key used by ArchiveManagerContainer; this class offers no setter for it.
     */
    public int getOrder() {
        return data.intValue("Order");
    }



}
