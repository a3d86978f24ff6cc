/*
 * Groups component type ids; Event is the only one defined.
 */
package com.cyteto.v20.collab.icalendar;

public class ComponentType {
    
    public enum Id {
        Event
    }

}
