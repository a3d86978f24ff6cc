package com.cyteto.v20.condition;

/**
 * A condition bound to a name and a client, wrapping another condition.
 */
public interface NamedCondition 
extends Condition {

    /**
     * @see com.cyteto.v20.condition.Condition#getName()
     */
    @Override
    String getName();


    /**
     * @return Client ID for this condition
     */
    public String getClientId();


    /**
     * @return The condition object that is wrapped by this condition
     */
    public Condition getCondition();


}
