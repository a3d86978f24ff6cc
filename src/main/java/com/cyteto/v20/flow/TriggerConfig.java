/*
 * Persisted settings for a trigger: its name and type, a tap configuration, a cron expression with
 * an active flag, and a condition. Every property has get/set and getNull_/setNull_ methods.
 */
package com.cyteto.v20.flow;

import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

public interface TriggerConfig extends Entity {

    public final static String DEFAULT_Name = null;
    public final static TapConfig DEFAULT_Tap = null;
    public final static String DEFAULT_Type = null;
    public final static String DEFAULT_CronExpression = null;
    /**
     * The only non-null default in this interface: a primitive boolean set to true.
     */
    public final static boolean DEFAULT_CronActive = true;
    public final static ConditionConfig DEFAULT_Condition = null;

    String getName();
    void setName( String value );
    boolean getNull_Name();
    void setNull_Name();

    /**
     * The tap and the condition are configuration references, and their getters declare
     * DataNotFoundException.
     */
    TapConfig getTap() throws DataNotFoundException;
    void setTap( TapConfig value );
    boolean getNull_Tap();
    void setNull_Tap();

    String getType();
    void setType( String value );
    boolean getNull_Type();
    void setNull_Type();

    String getCronExpression();
    void setCronExpression( String value );
    boolean getNull_CronExpression();
    void setNull_CronExpression();

    boolean getCronActive();
    void setCronActive( boolean value );
    boolean getNull_CronActive();
    void setNull_CronActive();

    ConditionConfig getCondition() throws DataNotFoundException;
    void setCondition( ConditionConfig value );
    boolean getNull_Condition();
    void setNull_Condition();

}
