package com.cyteto.v20.event;

import com.cyteto.v20.event.util.EventDefinition;

public class Events {
    
    
    
    /**
     * Eventbereich oder Dokumenttyp. Ist das erste Glied des
     * Eventtyps.
     * 
     * @param documentType
     * @return
     */
    public static EventDefinition doc( String documentType ) {
        // Starts a definition with the given document type as its first part.
        EventDefinition def = new EventDefinition();
        return def.doc( documentType );
    }


    
    public static EventDefinition event() {
        return new EventDefinition();
    }
    
    
    
}
