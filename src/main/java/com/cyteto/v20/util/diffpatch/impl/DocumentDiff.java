package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.diffpatch.Diff;

import java.util.Map;

/**
 * Computes the difference between two documents.
 * Generic Diff objects are used to apply Patches.
 *
 * The Structure of this object is used independent of the Diff algorithm used.
 */
public class DocumentDiff implements Diff {


    private FieldsDiff fieldsDiff;
    private PropertiesDiff propertiesDiff;
    private DiffType diffType;

    private String documentType;


    public DocumentDiff(Document oldDocument, Document newDocument) {
        // Passing two null documents throws a NullPointerException here.
        if (oldDocument == null) {
            diffType = DiffType.ADDED;
            documentType = newDocument.getType();
        } else if (newDocument == null) {
            diffType = DiffType.REMOVED;
            documentType = oldDocument.getType();
        } else {
            documentType = oldDocument.getType();
        }
        // The field and property diffs are built even for an added or removed document, and the
        // diff type set above overrides their result.
        fieldsDiff = new FieldsDiff(null, oldDocument, newDocument);
        propertiesDiff = new PropertiesDiff(null,
                oldDocument == null ? null : oldDocument.getProperties(),
                newDocument == null ? null : newDocument.getProperties());
    }


    /**
     * Builds the diff from a stored definition. The type is left unset, so getDiffType derives it
     * from the field and property diffs.
     */
    public DocumentDiff(Document definition) {
        fieldsDiff = new FieldsDiff(definition);
        propertiesDiff = new PropertiesDiff(definition.getProperties());
        documentType = definition.getType();
    }



    @Override
    public DiffType getDiffType() {
        if (diffType == null) {
            if (fieldsDiff.getDiffType() == DiffType.EQUAL &&
                    propertiesDiff.getDiffType() == DiffType.EQUAL) {
                diffType = DiffType.EQUAL;
            } else {
                diffType = DiffType.CHANGED;
            }
        }

        return diffType;
    }



    @Override
    public Object patch(Object obj) {
        // Fields must be patched first, since the property patch works on the document that the
        // field patch returns.
        Document document = (Document)fieldsDiff.patch(obj);
        document.setProperties((Map)propertiesDiff.patch(document.getProperties()));
        return document;
    }


    /**
     * Returns null since DocumentDiff does not have a key.
     */
    @Override
    public String getKey() {
        return null;
    }


    @Override
    public String describe(String indent) {
        String result = "";
        if (propertiesDiff.getDiffType() != DiffType.EQUAL) {
            result += "\n" + indent + "Properties\n" +
                    propertiesDiff.describe(indent + "  ");
        }
        if (fieldsDiff.getDiffType() != DiffType.EQUAL) {
            result += "\n" + indent + "Fields\n" +
                    fieldsDiff.describe(indent + "  ");
        }
        return result;
    }


    /**
     * Uses describe() ("") as string representation.
     */
    @Override
    public String toString() {
        return describe("");
    }




    @Override
    public int getDiffCount() {
        return fieldsDiff.getDiffCount() +
                propertiesDiff.getDiffCount();
    }


    /**
     * Can be used to create a Document that can be stored in a file and applied
     * later.
     *
     * @return Document with the field Diffs, Properties and document type.
     */
    public Document store() {
        // store and the definition constructor are paired, so the field diffs and the property
        // diffs must be written in the same form the constructor reads back.
        Document definition = fieldsDiff.store();
        definition.setProperties(propertiesDiff.store());
        definition.setType(documentType);
        return definition;
    }


}
