package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.document.Value;

/**
 * The field a sync run marks on a document and the value it sets there.
 */
public class SyncMarker {

    private String field;
    private Value value;


    public SyncMarker( String field, Value value ) {
        this.field = field;
        this.value = value;
    }


    public String getField() {
        return field;
    }


    public Value getValue() {
        return value;
    }

}
