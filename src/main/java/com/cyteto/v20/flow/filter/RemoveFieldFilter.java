/*
 * Returns a copy of each flow item with a configured set of field names removed, leaving the
 * incoming item as it was. Names can be given as varargs or as any iterable. A set keeps a
 * duplicate name to a single removal.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Removes fields from flow so they are no longer available at the
 * outlet nodes.
 */
public class RemoveFieldFilter extends AbstractFilter {

    /** List of fields to remove */
    private Set<String> fields;



    public RemoveFieldFilter(Target target, String... fields) {
        super( target );
        this.fields = new HashSet<>();
        for ( String field : fields ) {
            add( field );
        }
    }



    public RemoveFieldFilter( Target target, Iterable<String> fields ) {
        super( target );
        this.fields = new HashSet<>();
        for ( String field : fields ) {
            add( field );
        }
    }



    @Override
    public FlowItem filter(FlowItem source, FlowContext context) {

        FlowItem result = source.duplicateFlowItem();

        for ( String field : fields ) {
            result.removeField(field);
        }

        return result;
    }



    /**
     * Can be called after construction, and every item filtered afterwards also loses this field.
     */
    public void add( String field ) {
        fields.add( field );
    }
}
