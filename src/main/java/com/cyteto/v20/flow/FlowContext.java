package com.cyteto.v20.flow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.event.Event;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.Log;

/**
 * FlowContext gives an Actor  access to information needed during the production of an item.
 */
public interface FlowContext {

    /**
     * Log that collects the messages of the current run.
     */
    Log getLog();

    Translator getTranslator();

    Application getApplication();
    Event getEvent();

    /**
     * Outcome of the last step, read and written by flow parts.
     */
    FlowState getState();
    void setState( FlowState value );

}
