/*
 * Copies the item and replaces one field's text with a collection of its pieces, splitting on any
 * of the given separator characters.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

import java.util.StringTokenizer;

/**
 * Filter that splits String fields into ValueLists using a set of
 * separator characters.
 */
public class SplitFilter extends PostFixFilter {

    private String field;

    private String separators;


    public SplitFilter( Target target, String field, String separators) {
        super( target );
        this.field = field;
        this.separators = separators;
    }



    @Override
    protected void postFilter(DataItem result, FlowContext context) {
        ValueList values = new ValueList();
        // StringTokenizer treats each character of separators as a delimiter and skips empty
        // tokens. For example, "a,,b;c" with separators ",;" gives a, b and c.
        StringTokenizer tokens = new StringTokenizer(
                ""+result.get( field ), separators );
        while ( tokens.hasMoreElements()) {
            values.add( new Value( tokens.nextToken()));
        }
        // The field is converted to the collection type before the new list is set, matching the
        // convert-then-set order used across these filters.
        result.get( field ).convertTo( Value.COLLECTION );
        result.set( field, new Value( values ));
    }

}
