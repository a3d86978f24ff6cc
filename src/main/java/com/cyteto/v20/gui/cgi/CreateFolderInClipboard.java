/*
 * Asks the user for a folder name and stores it as a new Collection document in the personal
 * clipboard. The constructor opens the input dialog right away, with its Name field prefilled from
 * the "new" caption. oK reads the same data document that the dialog edited.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;

import java.awt.event.ActionEvent;

public class CreateFolderInClipboard implements ApplicationComponent, InstantiatingComponent {
    
    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
    private ServletApplication application;
    private Document data;

    public CreateFolderInClipboard( ServletApplication application ){
        this.application = application;
        String message = application.getCaption( "System", "Create folder" );
        data = new DocumentImpl( application );
        data.addValue( "Name", new Value( application.getCaption( "System", "new" ) ), false );
        application.show( new SimpleInputDialog( message, data, actionHelper ) );
    }
    
    public void oK( ActionEvent event, View source ){
        String name = data.stringValue( "Name" );
        // A null name shows an error on the dialog and creates nothing.
        if( name == null ){
            source.showError( new LocalizedString( "Error", "Field '$0' may not be empty",
                application.getCaption( "Document", "Name" ) ) );
        } else {
            Document collection = application.create( application.getDefaultDatastore(), "Collection" );
            collection.setValue( "Description", name );
            try {
                // The collection is saved before it is added to the clipboard; a BaseException
                // from either step is shown on the dialog, which stays open.
                collection.save( true );
                application.getPersonalClipboard().addAndSave( collection );
                application.close( source );
            } catch (BaseException ex) {
                source.show( ex );
            }
        }
    }

}
