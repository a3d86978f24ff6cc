/*
 * Works out how a collection field of a document template is stored in SQL. determine resolves the
 * field's linked template and its optional back link property. It returns a Relation telling
 * MappingService whether a separate relation table is needed and whether that table holds string
 * values instead of target ids. Non-collection fields yield null. The related-template accessors
 * need a linked template in the same datastore.
 */
package com.cyteto.v20.sql;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

public class Relation {

    /**
     * Fixed SQL column names; MappingService's foreign keys reference the BSMID column.
     */
    public static final String BSMID = "BSMID";
    public static final String SOURCEID = "SOURCEID";
    public static final String TARGETID = "TARGETID";
    public static final String TARGETVALUE = "TARGETVALUE";
    public static final String SYSCLIENT = "SYSCLIENT";
    public static final String SYSACCESS = "SYSACCESS";
    public static final String SYSOLDID = "SYSOLDID";

    private DocumentTemplate relatedTemplate;
    
    private String backLinkField;
    
    /**
     * Stays false unless determine sets it; createRelationTables and createForeignKeys act only
     * when it is true.
     */
    private boolean needRelationTable = false;
    
    private boolean stringValues = false;
    
    private String relationName;
    

    public Relation( String relationName ) {
        this.relationName = relationName;
    }
    

    public static Relation determine(
            DocumentTemplate template,
            String fieldName ) {
        return determine( template, template.getIndex( fieldName ) );
    }


    public static Relation determine(
            DocumentTemplate template,
            int fieldIdx ) {

        // DocumentField <-> DatabaseField
        DocumentField sourceField = template.getField( fieldIdx );

        return determine( template, sourceField );
    }


    public static Relation determine(
            DocumentTemplate template,
            DocumentField sourceField ) {

        byte srcFieldType = sourceField.getType();

        // determine link-relations
        if ( !( srcFieldType == Value.COLLECTION ) ) {
            return null;
        }

        String relationName = sourceField.getRelationName();
        Relation relation = new Relation( relationName );
        
        DocumentTemplate relatedTemplate =
            template.followLink(
               template.getIndex( sourceField.getName() ) );
        
        // Otherwise a missing linked template, or one in another datastore, leads to the else
        // branch: a string-valued relation table with no related template.
        if ( relatedTemplate != null && J.equal( relatedTemplate.getDatastore(), template.getDatastore() ) ) {
            relation.relatedTemplate = relatedTemplate;
            Value backLink = sourceField.getProperty( FieldProperty.BackLink );
            if ( J.notNull( backLink ) ) {
                DocumentField backLinkField =
                    relatedTemplate.getField( backLink.stringValue() );
                // A back link naming a field that the related template lacks is a template error
                // and aborts with a RuntimeException.
                if ( backLinkField == null ) {
                    throw new RuntimeException( 
                        "Error in template '" + relatedTemplate.getType() 
                        + "'.  Back link field '" 
                        + backLink + "' for '" + template.getType() + "." 
                        + sourceField.getName() + "' not available." );
                }
                relation.backLinkField = backLinkField.getName();
                // A back link that is a single document link needs no relation table, and a
                // collection back link needs one. Any other back link type keeps the default
                // false.
                if ( backLinkField.getType() == Value.DOCUMENT_LINK ) {
                    relation.needRelationTable = false;
                } else if ( backLinkField.getType() == Value.COLLECTION ) {
                    relation.needRelationTable = true;
                }
            }
            else {
                // Without a back link, the relation always gets its own table.
                relation.needRelationTable = true;
            }
        } else {
            relation.needRelationTable = true;
            relation.stringValues = true;
        }
        return relation;
    }
    
    
    public boolean needRelationTable() {
        return needRelationTable;
    }
    
    
    public DocumentTemplate getRelatedTemplate() {
        return relatedTemplate;
    }

    
    public String getBackLinkField() {
        return backLinkField;
    }
    
    
    public boolean hasStringValues() {
        return stringValues;
    }
    
    
    public String getRelationName() {
        return relationName;
    }
    
    /**
     * Needs relatedTemplate, which is null for string-valued relations; getDocumentType and
     * createDocumentLink share this precondition.
     */
    public String getDatastore() {
        return relatedTemplate.getDatastore();
    }
    
    public String getDocumentType() {
        return relatedTemplate.getType();
    }
    
    
    /**
     * Links to the related type in the related datastore; primaryKey must not be null.
     */
    public DocumentLink createDocumentLink( Long primaryKey ) {
        return new DocumentLink( getDatastore(), getDocumentType(), primaryKey.longValue() );
    }
    
    
    @Override
    public String toString() {
        return J.toString( this );
    }
}
