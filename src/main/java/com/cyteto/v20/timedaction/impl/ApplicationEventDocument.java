/*
 * Planned action for documents whose Event value is set; besides the inherited values it keeps the
 * Event name, read once at construction.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.document.Document;

public class ApplicationEventDocument extends AbstractPlannedActionDocument {

    private String event;


    protected ApplicationEventDocument( Document document ) {
        super( document );

        event = document.stringValue( "Event" );
    }


    public String getEvent() {
        return event;
    }


}
