/*
 * Builds an item from an event: the type comes from the event's source document and the name from
 * the formatted event address. Fields are copied from the resolved source document when one
 * exists.
 */
package com.cyteto.v20.flow.item;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.event.Event;

/**
 * A data item consisting of an event and its source.
 */
public class EventBasedItem extends SimpleItem {

    public EventBasedItem( Event event ) {
        // With no source document the type is null, and the item keeps only its name.
        super(
          event.getSourceDocument() == null ? null : event.getSourceDocument().getDocumentType(),
          event.getEventAddress().format() );
        Document sourceDocumentAdapter = event.getSourceDocument();
        if ( sourceDocumentAdapter != null ) {
            try {
                // If the document cannot be found, the exception is ignored and the item has no
                // fields.
                Document sourceDocument = sourceDocumentAdapter.getDocument( event.getApplication() );
                // Copies each field by index, keeping its name and value.
                for ( int i=0; i<sourceDocument.size(); i++ ) {
                    set( sourceDocument.getName( i ), sourceDocument.getValue( i ) );
                }
            } catch ( DataNotFoundException ignored ) {
            }
        }
    }
}
