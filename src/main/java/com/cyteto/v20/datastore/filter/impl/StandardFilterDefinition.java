/*
 * Builds a filter definition from a template's visible fields. A visible field with a filter type
 * gets a simple component. A visible field that names linked filters also gets a linked component
 * for each named field of its allowed document type that exists there, is visible and has a filter
 * type. A missing type, template or field name, a hidden field, or a missing filter type is
 * skipped without error.
 */
package com.cyteto.v20.datastore.filter.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.List;

public class StandardFilterDefinition extends SimpleFilterDefinition {
    
    public StandardFilterDefinition(
            Application application,
            DocumentTemplate template ) {
        super( template.getType() );
        // Components follow template field order, and a field's own simple component comes before
        // its linked ones.
        for ( int i = 0; i < template.size(); ++i ) {
            DocumentField field = template.getField( i );
            if ( field.isVisible() ) {
                FilterComponentType filterComponentType = field.getFilterType();
                if ( filterComponentType != null ) {
                    add( new SimpleFilterCompnent(
                            template,
                            field,
                            filterComponentType) );
                }
                // Checked separately from the filter type above, so a field can contribute linked
                // filters without being filterable itself.
                List<String> linkedFilterNames = field.getLinkedFilters();
                if ( linkedFilterNames != null && linkedFilterNames.size() > 0 ) {
                    String linkedDocumentType = field.getAllowedDocumentType();
                    if ( linkedDocumentType != null ) {
                        DocumentTemplate linkedTemplate =
                                application.getTemplate( linkedDocumentType );
                        if ( linkedTemplate != null ) {
                            for ( String filteredFieldName : linkedFilterNames ) {
                                // The hasValue check guards getField, so unknown names in the
                                // linked filter list are skipped.
                                if ( linkedTemplate.hasValue( filteredFieldName ) ) {
                                    DocumentField filteredField =
                                            linkedTemplate.getField( filteredFieldName );
                                    if ( filteredField.isVisible() ) {
                                        FilterComponentType filterType =
                                                filteredField.getFilterType();
                                        if ( filterType != null ) {
                                            // The link field passed is the field of this template,
                                            // so the execution groups every linked filter of that
                                            // field under one LinksTo expression.
                                            add( new LinkedFilterComponent(
                                                        linkedTemplate,
                                                        field,
                                                        filteredField,
                                                        filterType ) );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
}
