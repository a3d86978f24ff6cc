/*
 * Copies the item and replaces one field's value using a MappingConfig. The value is either looked
 * up exactly in the mapping, or its text is tested against each mapping key compiled as a regex.
 * When nothing matches, the configured default is used, or the original value when there is no
 * default.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Filter that takes a field and maps its value to another one,
 * either by exact match or by regular expressions.
 */
public class MappingFilter extends PostFixFilter {

    protected MappingConfig config;

    /**
     * Built from config.mapping on the first regex lookup and kept afterwards, so later entries
     * added through config.map do not reach it.
     */
    public Map<Pattern,Value> regexMapping;



    /**
     * Constructor
     */
    public MappingFilter(
            Target target,
            String field,
            Map<Value,Value> mapping,
            Value defaultValue) {
        this( target, field, mapping, defaultValue, false );
    }


    public MappingFilter(
            Target target,
            String field,
            Map<Value,Value> mapping,
            Value defaultValue,
            boolean regex) {
        super( target );
        config = new MappingConfig();
        config.field = field;
        config.mapping = mapping;
        config.defaultValue = defaultValue;
        config.regex = regex;
    }


    public MappingFilter(
            Target target,
            MappingConfig config) {
        super( target );
        this.config = config;
    }



    @Override
    protected void postFilter(DataItem result, FlowContext context) {
        Value source = result.get( config.field );
        Value target = map( source );
        if ( J.isNull( target )) {
            if ( config.defaultValue != null ) {
                target = config.defaultValue;
            } else {
                target = source;
            }
        }
        if ( result.has( config.field )) {
            // When the types differ, the field is removed first, so the set writes a fresh field
            // of the new type instead of writing into the old typed one.
            if ( result.get( config.field ).getType() != target.getType()) {
                result.removeField( config.field );
            }
        }
        result.set( config.field, target );
    }



    protected Value map( Value source ) {
        if ( config.regex ) {
            // Patterns are tried in HashMap iteration order, and the first full match wins.
            // matches() needs the whole text to match; for example, pattern A.* matches "ABC", but
            // pattern B does not.
            for ( Map.Entry<Pattern,Value> entry : getRegexMapping().entrySet()) {
                if ( entry.getKey().matcher( ""+source ).matches()) {
                    return entry.getValue();
                }
            }
            return null;
        } else {
            // A miss passes null to BSM.makeValue, and postFilter then relies on J.isNull to
            // detect that no mapping applied.
            return BSM.makeValue( config.mapping.get( source ));
        }
    }



    private Map<Pattern,Value> getRegexMapping() {
        if ( regexMapping == null ) {
            regexMapping = new HashMap<>();
            for ( Map.Entry<?,?> entry : config.mapping.entrySet()) {
                Pattern pattern = Pattern.compile( ""+ entry.getKey());
                regexMapping.put( pattern,
                        BSM.makeValue( entry.getValue()));
            }
        }
        return regexMapping;
    }
}
