package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Context for a script that fills an auto-number field.
 */
public class AutoNumberScriptContext {

    /**
     * Document that is currently being saved.
     */
    private Document document;

    /**
     * The target field that is to be set.
     */
    private String targetField;

    /**
     * Current value of auto-number in document, nullable.
     */
    private Value autoNumberValue;

    /**
     * Error message to be returned, nullable.
     */
    private LocalizedString errorMessage;

    /**
     * Constructor.
     *
     * @param document    Document that is being saved.
     * @param targetField The name of the field which the generator processes
     */
    public AutoNumberScriptContext(Document document, String targetField) {

        this.document = document;
        this.targetField = targetField;

    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public Value getAutoNumberValue() {
        return autoNumberValue;
    }

    /**
     * Null means the document has no current auto-number value.
     */
    public void setAutoNumberValue(Value autoNumberValue) {
        this.autoNumberValue = autoNumberValue;
    }

    public LocalizedString getErrorMessage() {
        return errorMessage;
    }

    /**
     * Null means no error is reported back from the script.
     */
    public void setErrorMessage(LocalizedString errorMessage) {
        this.errorMessage = errorMessage;
    }

}
