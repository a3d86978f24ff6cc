/*
 * Grants the current application create access to StickyNote documents, but only when a global
 * StickyNote template exists under "Default". A DatastoreException is logged and not rethrown.
 */
package com.cyteto.v20.stickynotes;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.template.Templates;

public class StickyNotes {

    
    
    public static void ensureCreatable( Application application ) {

        if ( Templates.getGlobalTemplate( "Default", "StickyNote" ) != null ) {
            try {
                AccessUtils.allowCreate( application, "StickyNote" );
            } catch ( DatastoreException ex ) {
                BsmLogger.log( "Error making document type StickyNote creatable for current user.", ex );
            }
        }
    }
}
