package com.cyteto.v20.timedaction;

/** the methods are invoked by the ODS code after save, delete or mail sent
 */
public interface ApplicationEvent {
    
    /**
     * returns the event name used to look up the actions registered for this event
     */
    String getEvent();

}
