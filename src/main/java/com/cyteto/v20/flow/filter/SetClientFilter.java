package com.cyteto.v20.flow.filter;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

import java.util.Map;

/**
 * A version of MappingFilter that maps a field to a client id.
 */
public class SetClientFilter extends MappingFilter {

    public SetClientFilter(Target target, MappingConfig config) {
        super( target, config );
    }


    public SetClientFilter(
            Target target,
            String field,
            Map<Value,Value> mapping,
            Value defaultValue,
            boolean regex) {
        super( target, field, mapping, defaultValue, regex );
    }



    @Override
    protected void postFilter(DataItem result, FlowContext context) {
        Value source = result.get( config.field );
        Value target = map( source );
        // Like the parent, a missing match takes the default, and with no default either the
        // source value is kept.
        if ( J.isNull( target )) {
            target = config.defaultValue;
        }
        if ( target == null ) {
            target = source;
        }
        // Only the client id changes; the field itself is not rewritten.
        result.setClientId( target.stringValue());
    }

}
