package com.cyteto.v20.flow;

/**
 * Trigger receives some type of event and opens a {@link Tap} if the event
 * matches its trigger criteria.
 */
public interface Trigger {

    /**
     * Binds the tap to open when the trigger fires.
     */
    void activate( Tap tap );

    void fire( FlowContext context );

    Tap getTap();

}
