/*
 * Holds the settings of a mapping filter: the field, a lookup from source to target values, a
 * fallback value and a regex switch. Plain objects given to the setters are wrapped with
 * BSM.makeValue.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.BSM;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

public class MappingConfig {

    public String field;

    public Map<Value,Value> mapping;

    public Value defaultValue;

    public boolean regex = false;


    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = BSM.makeValue( defaultValue );
    }

    public void map( Object source, Object target ) {
        // The lookup map is created on the first call to map.
        if ( mapping == null ) {
            mapping = new HashMap<>();
        }
        mapping.put(
                BSM.makeValue( source ),
                BSM.makeValue( target ));
    }
}
