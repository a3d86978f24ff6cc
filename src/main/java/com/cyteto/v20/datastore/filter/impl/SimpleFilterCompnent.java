/*
 * Describes a filter on a field of the queried document type itself. It reports itself as not
 * linked, so FilterExecutionImpl adds its conditions at the top level of the query under the bare
 * field name.
 */
package com.cyteto.v20.datastore.filter.impl;

import com.cyteto.v20.datastore.filter.FilterComponent;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

public class SimpleFilterCompnent implements FilterComponent {
    
    private DocumentField field;
    private FilterComponentType type;
    private DocumentTemplate template;
    
    public SimpleFilterCompnent(
            DocumentTemplate template,
            DocumentField field,
            FilterComponentType type ) {
        this.template = template;
        this.field = field;
        this.type = type;
    }

    @Override
    public DocumentField getField() {
        return field;
    }

    @Override
    public FilterComponentType getType() {
        return type;
    }

    @Override
    public DocumentTemplate getTemplate() {
        return template;
    }

    @Override
    public boolean isLinkedFilter() {
        return false;
    }

    @Override
    public DocumentField getLinkField() {
        // Returns null because this component is not linked; FilterExecutionImpl reads the link
        // field only when isLinkedFilter is true.
        return null;
    }
    
    @Override
    public String getQueryFieldName() {
        return field.getName();
    }
    
}
