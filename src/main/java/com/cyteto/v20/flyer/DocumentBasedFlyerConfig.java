/*
 * Reads Flyer settings from a configuration document and writes the version back. Missing values
 * fall back to defaults: folder navigation is on, and the upload prefix collection is null. A
 * missing Version is created as 1 and saved on first read. Every save runs with datastore actions
 * switched off if they were on.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;

public class DocumentBasedFlyerConfig extends DefaultDocumentBasedModuleConfig implements FlyerConfig {
    
    private static final boolean DEFAULT_FOLDER_NAVIGATION_ALLOWED = true;
    
    
    public DocumentBasedFlyerConfig( Document document ) {
        super( document );
    }

    
    @Override
    public String getFilesRoot() {
        return Fullname.fullname( document.stringValue( "FilesRoot" ));
    }


    @Override
    public int getVersion() throws DatastoreException, ApplicationException {
        // On the first read, Version is added as 1 with its Enabled property set to false, and the
        // document is saved.
        if ( !document.hasValue( "Version" )) {
            try {
                document.addValue( "Version", new Value( 1 ), false );
                document.setProperty( "Version", "Enabled", new Value( false ));
            }
            catch ( DuplicateValueException e ) {
            }
            // When actions are active, they are switched off around the save so that saving the
            // config does not trigger document actions, then switched back on, also if the save
            // throws.
            if ( document.getDatastore().actionsActivated() ) {
                document.getDatastore().activateActions( false );
                try {
                    document.save( true );
                } finally {
                    document.getDatastore().activateActions( true );
                }
            }
            else {
                document.save( true );
            }
        }
        // After the first call, the value just stored is returned, normally 1.
        return document.intValue( "Version" );
    }


    @Override
    public void setVersion( int currentVersion ) throws DatastoreException, ApplicationException {
        document.setValue( "Version", currentVersion );
        // The same action toggle as in getVersion applies here, and actions are restored in
        // finally even if the save fails.
        if ( document.getDatastore().actionsActivated() ) {
            document.getDatastore().activateActions( false );
            try {
                document.save( true );
            } finally {
                document.getDatastore().activateActions( true );
            }
        }
        else {
            document.save( true );
        }
    }


    @Override
    public boolean getFolderNavigation() {
        if ( document.hasValue( "FolderNavigation" )) {
            return document.booleanValue( "FolderNavigation" );
        }
        return DEFAULT_FOLDER_NAVIGATION_ALLOWED;
    }


    @Override
    public String getUploadFilenamePrefixCollection() {
        // An absent field gives null rather than an empty string.
        if ( document.hasValue( "UploadFilenamePrefixCollection" )) {
            return document.stringValue( "UploadFilenamePrefixCollection" );
        }
        return null;
    }

}
