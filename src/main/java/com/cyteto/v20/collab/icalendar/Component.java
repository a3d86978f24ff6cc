/*
 * Exposes a component's type id, which callers check before casting.
 */
package com.cyteto.v20.collab.icalendar;

public interface Component {
    
    ComponentType.Id getType();

}
