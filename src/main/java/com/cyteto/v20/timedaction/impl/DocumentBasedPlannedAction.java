/*
 * Chooses the planned-action class for a document: a null Event value gives a TimedActionDocument,
 * any other value an ApplicationEventDocument.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.timedaction.PlannedAction;

public class DocumentBasedPlannedAction {


    public static PlannedAction loadFrom( Document document ) {

        if ( document.getValue( "Event" ).isNull() ) {
            return new TimedActionDocument( document );
        }
        else {
            return new ApplicationEventDocument( document );
        }

    }


}
