/*
 * Persisted settings for a flow: a name and a trigger configuration. Each has get/set and
 * getNull_/setNull_ methods and a null default.
 */
package com.cyteto.v20.flow;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

public interface FlowConfig extends Entity {

    public final static String DEFAULT_Name = null;
    public final static TriggerConfig DEFAULT_Trigger = null;

    String getName();
    void setName( String value );
    boolean getNull_Name();
    void setNull_Name();

    TriggerConfig getTrigger() throws DataNotFoundException;
    void setTrigger( TriggerConfig value );
    boolean getNull_Trigger();
    void setNull_Trigger();

}
