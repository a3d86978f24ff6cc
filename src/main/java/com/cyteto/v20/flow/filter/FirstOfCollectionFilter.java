package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

/**
 * Filter that takes the first value from a collection.
 * The field is converted to the type of that value.
 * If the collection is empty, the field is converted to a string
 * and set to the empty string.
 */
public class FirstOfCollectionFilter extends PostFixFilter {

    private String field;


    /**
     * Constructor
     */
    public FirstOfCollectionFilter(
            Target target,
            String field) {
        super( target );
        this.field = field;
    }



    @Override
    protected void postFilter(
            DataItem result,
            FlowContext context) {
        // The field is read as a collection; a null or empty list takes the fallback branch.
        ValueList values = result.get( field ).collectionValue();

        if ( values != null && values.size() > 0 ) {
            Value firstValue = values.get( 0 );
            // The field is converted to the first value's type before setting it, so value and
            // field types agree.
            result.get( field ).convertTo( firstValue.getType());
            result.set( field, new Value( firstValue ));
        }
        else {
            // Type 0 is used together with an empty string value for the empty case.
            result.get( field ).convertTo( Value.STRING );
            result.set( field, new Value( "" ));
        }
    }

}
