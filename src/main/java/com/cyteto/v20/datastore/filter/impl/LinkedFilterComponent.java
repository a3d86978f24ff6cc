/*
 * Describes a filter on a field of a linked document type, reached through a link field on the
 * queried document. It always reports itself as linked, so FilterExecutionImpl nests its
 * conditions under the LinksTo expression for linkField.
 */
package com.cyteto.v20.datastore.filter.impl;

import com.cyteto.v20.datastore.filter.FilterComponent;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

public class LinkedFilterComponent implements FilterComponent {
    
    private DocumentTemplate template;
    private DocumentField linkField;
    private DocumentField filteredField;
    private FilterComponentType filterType;

    public LinkedFilterComponent( DocumentTemplate linkedDocumentType,
                                  DocumentField linkField,
                                  DocumentField filteredField,
                                  FilterComponentType filterType ) {
        template = linkedDocumentType;
        this.linkField = linkField;
        this.filteredField = filteredField;
        this.filterType = filterType;
    }

    @Override
    public DocumentField getField() {
        return filteredField;
    }

    @Override
    public FilterComponentType getType() {
        return filterType;
    }

    @Override
    public DocumentTemplate getTemplate() {
        return template;
    }

    @Override
    public boolean isLinkedFilter() {
        return true;
    }

    @Override
    public DocumentField getLinkField() {
        return linkField;
    }

    @Override
    public String getQueryFieldName() {
        // Qualifies the field with the linked template type. For example, type "Customer" and
        // field "Name" give "Customer.Name".
        return template.getType() + "." + filteredField.getName();
    }
    
}
