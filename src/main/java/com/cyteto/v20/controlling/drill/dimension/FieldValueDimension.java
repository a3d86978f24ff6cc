/*
 * Holds a document type and a field name given at construction; toString joins them with a hyphen,
 * so "Order" and "status" give "Order-status".
 */
package com.cyteto.v20.controlling.drill.dimension;

public class FieldValueDimension {

    private String documentType;
    private String fieldName;

    public FieldValueDimension( String documentType, String fieldName ) {
        this.documentType = documentType;
        this.fieldName = fieldName;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String toString() {
        return documentType + "-" + fieldName;
    }


}
