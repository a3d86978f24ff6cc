/*
 * Derives the foreign keys implied by a document template: each persistent document-link field
 * whose linked template sits in the same datastore yields one named constraint holding the field
 * name and the linked template. The results are plain value holders filled in by determine; the
 * public constructor sets only the name.
 */
package com.cyteto.v20.sql;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyConstraint {
    
    private DocumentTemplate relatedTemplate;
    private String name;
    private String fieldName;
    
    public ForeignKeyConstraint( String name ) {
        this.name = name;
    }
    
    
    public static List<ForeignKeyConstraint> determine( 
        DocumentTemplate template,
        MappingService mappingService ) {
        
        List<ForeignKeyConstraint> result = new ArrayList<ForeignKeyConstraint>();
        
        for ( DocumentField field : template ) {
            
            // persistent link fields only
            if ( field.isPersistent() 
                && field.getType() == Value.DOCUMENT_LINK ) {
                
                String fieldName = field.getName();
                DocumentTemplate relatedTemplate = 
                    template.followLink( template.getIndex( fieldName ) );
                
                // A link whose target template is missing or belongs to another datastore is
                // skipped; only same-datastore links get a constraint.
                if ( relatedTemplate != null 
                    && J.equal( 
                        template.getDatastore(), 
                        relatedTemplate.getDatastore() ) ) {
                    
                    // An explicit ForeignKeyName property wins; otherwise the name is built from
                    // type and field, e.g. type Order with field customer gives FK_Order_customer,
                    // which is then passed through the mapping service's fixcase.
                    Value property = field.getProperty( FieldProperty.ForeignKeyName );
                    String foreignKeyName = null;
                    if ( J.notNull( property ) ) {
                        foreignKeyName = property.stringValue();
                    }
                    else {
                        foreignKeyName = mappingService.fixcase(
                            "FK_" + template.getType() + "_" + fieldName );
                    }
                    
                    ForeignKeyConstraint foreignKey = new ForeignKeyConstraint( foreignKeyName );
                    foreignKey.relatedTemplate = relatedTemplate;
                    foreignKey.fieldName = fieldName;
                    
                    result.add( foreignKey );
                    
                }
                
            }
            
        }
        
        return result;
        
    }


    public DocumentTemplate getRelatedTemplate() {
        return relatedTemplate;
    }


    public String getName() {
        return name;
    }


    public String getFieldName() {
        return fieldName;
    }
    
    
}
