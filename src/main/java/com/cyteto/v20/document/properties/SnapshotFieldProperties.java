/*
 * Holds a field's admin settings as plain mutable values. It can be filled from another
 * FieldProperties, from explicit values, or with the interface defaults, and each value can later
 * be replaced through its setter.
 */
package com.cyteto.v20.document.properties;

import java.util.Set;

public class SnapshotFieldProperties implements FieldProperties {

    private boolean allowDuplicates;
    private String allowedDocumentType;
    private boolean allowCircles;
    private boolean preferUrl;
    private Set<String> allowedExtensions;

    /**
     * Reads each getter of the source once and passes the values to the five-argument constructor.
     * A null source throws NullPointerException. The extensions set returned by the source is
     * stored as it is, not copied here.
     */
    public SnapshotFieldProperties( FieldProperties source ) {

        this(
            source.getAllowDuplicates(),
            source.getAllowedDocumentType(),
            source.getAllowCircles(),
            source.getPreferUrl(),
            source.getAllowedExtensions()
        );

    }

    /**
     * The argument order puts preferUrl before allowedExtensions, which differs from the order of
     * the interface getters. Callers must match it.
     */
    public SnapshotFieldProperties(boolean allowDuplicates, String allowedDocumentType, boolean allowCircles, boolean preferUrl, Set<String> allowedExtensions) {
        this.allowDuplicates = allowDuplicates;
        this.allowedDocumentType = allowedDocumentType;
        this.allowCircles = allowCircles;
        this.preferUrl = preferUrl;
        this.allowedExtensions = allowedExtensions;
    }

    /**
     * The boolean literals equal the interface's false defaults. The document type and extensions
     * stay null, meaning no restriction.
     */
    public SnapshotFieldProperties() {

        allowDuplicates = false;
        allowedDocumentType = DEFAULT_ALLOWED_DOCUMENT_TYPE;
        allowCircles = false;
        preferUrl = false;
        allowedExtensions = DEFAULT_ALLOWED_EXTENSIONS;

    }

    @Override
    public boolean getAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    @Override
    public boolean hasAllowedDocumentType() {
        // Only null counts as unset. Any non-null string, even one a caller never meant as a type,
        // reports true.
        return allowedDocumentType != null;
    }

    @Override
    public String getAllowedDocumentType() {
        return allowedDocumentType;
    }

    public void setAllowedDocumentType(String allowedDocumentType) {
        this.allowedDocumentType = allowedDocumentType;
    }

    @Override
    public boolean getAllowCircles() {
        return allowCircles;
    }

    public void setAllowCircles(boolean allowCircles) {
        this.allowCircles = allowCircles;
    }

    @Override
    public boolean getPreferUrl() {
        return preferUrl;
    }

    public void setPreferUrl(boolean preferUrl) {
        this.preferUrl = preferUrl;
    }

    @Override
    public Set<String> getAllowedExtensions() {
        // Returns null when no extensions were set, as with the default constructor. Callers must
        // check for it.
        return allowedExtensions;
    }


    public void setAllowedExtensions( Set<String> allowedExtensions ) {
        this.allowedExtensions = allowedExtensions;
    }

}
