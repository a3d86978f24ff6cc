/*
 * Declares the admin settings a field carries and the default for each, read through one getter
 * per setting.
 */
package com.cyteto.v20.document.properties;

import java.util.Set;

/**
 * Interface for any admin properties that are attached to a field.
 */
public interface FieldProperties {

    public final boolean DEFAULT_ALLOW_DUPLICATES = false;

    /**
     * A null default means no document type restriction, so hasAllowedDocumentType reports false
     * for it.
     */
    public final String DEFAULT_ALLOWED_DOCUMENT_TYPE = null;

    public final boolean DEFAULT_ALLOW_CIRCLES = false;

    public final Set<String> DEFAULT_ALLOWED_EXTENSIONS = null;

    public final boolean DEFAULT_PREFER_URL = false;


    boolean getAllowDuplicates();

    boolean hasAllowedDocumentType();

    String getAllowedDocumentType();

    boolean getAllowCircles();

    Set<String> getAllowedExtensions();

    boolean getPreferUrl();

}
