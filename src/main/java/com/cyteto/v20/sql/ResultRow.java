/*
 * Holds one read row: its primary key, field values by name, client id, access rights and an
 * optional old document link.
 */
package com.cyteto.v20.sql;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ResultRow {

    private Long primaryKey;

    private Map<String, Value> values;

    private String clientId;

    private String accessRights;

    private DocumentLink oldLink;

    public ResultRow( Long primaryKey ) {
        this.primaryKey = primaryKey;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void set( String field, Value value ) {
        // The map is created on the first set, so getNames and getValue need at least one set call
        // before use.
        if ( values == null ) {
            values = new HashMap<>();
        }
        values.put( field, value );
    }


    /**
     * Returns the map's live key view, so later set calls show up in it.
     */
    public Collection<String> getNames() {
        return values.keySet();
    }


    public Value getValue( String name ) {
        return values.get( name );
    }

    public void setClientId( String clientId ) {
        this.clientId = clientId;
    }
    
    public void setAccessRights( String accessRights ) {
        this.accessRights = accessRights;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAccessRights() {
        return accessRights;
    }

    public DocumentLink getOldLink() {
        return oldLink;
    }

    public void setOldLink( DocumentLink oldLink ) {
        this.oldLink = oldLink;
    }
}
