/*
 * Lists the iCalendar METHOD values; Icalendar writes name() as the METHOD property.
 * registerCollection publishes these names as a value list stored under COLLECTION_NAME for an
 * application.
 */
package com.cyteto.v20.collab.icalendar;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * A iCalendar object may have different methods
 * 
 */
public enum Method {

    PUBLISH,
    REQUEST,
    REPLY,
    ADD,
    CANCEL,
    REFRESH,
    COUNTER,
    DECLINE_COUNTER;

    public static final String COLLECTION_NAME = "iCal_Method";

    public static void registerCollection( Application application, boolean forServer ) {
        ValueList collection = BSM.getCollection( application, COLLECTION_NAME );
        // The list is built only when none is registered yet, so repeated calls keep the existing
        // one. Values follow declaration order, starting with PUBLISH.
        if ( collection == null ) {
            collection = new ValueList();
            for ( Method method: values() ) {
                collection.add( new Value( method.name() ) );
            }
            BSM.setCollection( application, COLLECTION_NAME, collection, true );
        }
    }

}
