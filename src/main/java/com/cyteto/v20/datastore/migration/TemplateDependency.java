/*
 * Decides whether one template depends on another through its document-link fields. A field's
 * allowed type can be a single name or a comma list, and each name may carry a datastore prefix.
 * The item depends on the master when any allowed name matches the master's type and datastore. A
 * master of the item's own type never counts.
 */
package com.cyteto.v20.datastore.migration;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.collections.Dependency;

public class TemplateDependency
        implements Dependency<DocumentTemplate> {


    @Override
    public boolean depends ( DocumentTemplate item, DocumentTemplate master ) {

        String selfType = item.getType();

        for ( DocumentField field : item ) {

            if ( field.getType() == Value.DOCUMENT_LINK ) { // document link

                String allowedDocumentType = field.getAllowedDocumentType();

                if ( allowedDocumentType != null ) {

                    // The list is split only when a comma is present. The tokenizer also splits on
                    // whitespace, so "A, B" yields A and B.
                    if ( allowedDocumentType.indexOf(',') != -1 ) {

                        for ( String type : J.tokenize(allowedDocumentType, ", \t\n\r\f") ) {

                            if ( checkDocumentType(selfType, type, master) ) {
                                return true;
                            }

                        }

                    } else {

                        if ( checkDocumentType(selfType, allowedDocumentType, master) ) {
                            return true;
                        }

                    }

                }


            }

        }

        return false;

    }

    private boolean checkDocumentType ( String selfType, String allowedDocumentType, DocumentTemplate master ) {

        String datastore = null;

        // A prefixed name such as "Sales.Order" must match the master's datastore Sales and type
        // Order. A bare "Order" matches the type in any datastore.
        if ( allowedDocumentType.indexOf('.') != -1 ) {

            datastore = J.beforeFirst(allowedDocumentType, ".");
            allowedDocumentType = J.afterFirst(allowedDocumentType, ".");

        }

        if ( datastore != null ) {
            if ( !datastore.equals(master.getDatastore()) ) {
                return false;
            }
        }

        // Links to the item's own type are ignored, so a template never depends on a master of its
        // own type.
        if ( master.getType().equals(selfType) ) { // cycle dependencies should be resolved otherwise
            return false;
        }

        if ( allowedDocumentType.equals(master.getType()) ) {
            return true;
        }

        return false;
    }

}
