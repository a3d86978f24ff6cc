/*
 * Callback contract whose implementers receive each DocumentEvent through documentChanged.
 */
package com.cyteto.v20.document;

public interface DocumentListener {

    public void documentChanged(DocumentEvent event);

}
