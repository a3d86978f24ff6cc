/*
 * Signals that following a field path stopped at a field that could not be found, starting either
 * from a document or from a template.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class NoSuchPathException extends BaseException {

    private FieldPath path;
    /**
     * Only one of sourceDocument and sourceTemplate is set, depending on which constructor ran;
     * the other stays null.
     */
    private Document sourceDocument;
    private DocumentTemplate sourceTemplate;
    private String pathElement;

    public NoSuchPathException(
            final FieldPath path,
            final Document sourceDocument,
            final String pathElement ) {
        // The message's $0, $1 and $2 take the source document, the path and the missing element,
        // in that order.
        super( new LocalizedString(
                "System",
                "Cannot follow path from $0 via path $1. Field not found: $2",
                sourceDocument,
                path,
                pathElement ) );
        this.path = path;
        this.sourceDocument = sourceDocument;
        this.pathElement = pathElement;
    }

    public NoSuchPathException(
            final FieldPath path,
            final DocumentTemplate sourceTemplate,
            final String pathElement ) {
        super( new LocalizedString(
                "System",
                "Cannot follow path from $0 via path $1. Field not found: $2",
                sourceTemplate,
                path,
                pathElement ) );
        this.path = path;
        this.sourceTemplate = sourceTemplate;
        this.pathElement = pathElement;
    }

    public FieldPath getPath() {
        return path;
    }

    /**
     * Null when the exception was built from a template.
     */
    public Document getSourceDocument() {
        return sourceDocument;
    }

    public DocumentTemplate getSourceTemplate() {
        return sourceTemplate;
    }

}
