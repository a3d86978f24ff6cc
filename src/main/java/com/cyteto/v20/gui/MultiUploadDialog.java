/*
 * Shows a dialog with a set number of file slots and copies every file uploaded through them into
 * the flyer folder attached to a host document. It then appends a URL for each file to a
 * collection field of the host. getView builds the view once from a layout file plus generated
 * File_<n> fields and table rows, and registers the dialog as its action listener. actionPerformed
 * then handles OK, More and any other command. slotCount is shared by createFields and the upload
 * loop, both running from 0 to slotCount-1, and More raises it by five before adding the missing
 * rows.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer.DocumentBasedFlyerConfig;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.util.BaseException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Upload dialog, allowing the user to upload multiple files within one step.
 * The files are added to the flyer folder of the host document.
 * The given field of the host document gets the URLs of the newly uploaded files.
 */
public class MultiUploadDialog implements ExtendedActionListener {


    private View view;
    private Application application;
    private Document host;
    private String fieldName;
    
    /**
     * Fields and rows for new slots are created only in getView and on More, while the upload loop
     * reads this value directly.
     */
    private int slotCount = 10;


    /**
     * @param fieldName A collection field of the host document which will get the URLs of the uploaded files.
     */
    public MultiUploadDialog( Application application, Document host, String fieldName ) {
        this.application = application;
        this.host = host;
        this.fieldName = fieldName;
    }


    public View getView() {
        // Built once and cached; later calls return the same view, keeping what the user has
        // entered.
        if( view == null ) {
            view = application.getViewManager().createView();
            // A missing or unreadable layout file is only logged; the fields and rows are still
            // generated and the listener registered.
            try {
                RapidView rapidView = new RapidView( application, view, "MultiUploadDialog.rav" );
                rapidView.install( view );
                view.redisplay();
            }
            catch( IOException ex ) {
                application.log( ex );
            }
            createFields();
            view.setActionListener( this );
        }
        return view;
    }


    private void createFields() {

        Document document = view.getDocument( true );
        document.setProperty( "Multipart", new Value( "1" ) );

        // Add the fields if they're not yet there
        for( int i = 0; i < slotCount; i++ ) {
            // Only missing fields are created, so the method can run again after slotCount grows:
            // with File_0 to File_9 present and slotCount 15, only File_10 to File_14 are added. A
            // DuplicateValueException leaves the existing field as it is.
            if( !document.hasValue( "File_" + i ) ) {
                try {
                    document.addValue( "File_" + i, new Value( "" ), false );
                }
                catch( DuplicateValueException ex ) {
                    // Ignore
                }
                document.setProperty( "File_" + i, "ShowLoadButton", new Value( true ) );
            }
        }

        // Add the view components if they're not yet there
        for( int i = 0; i < slotCount; i++ ) {
            Geometry geometry = new Geometry( 1, 1, 0, i );
            // A row is added only when the UploadTable cell at the label position is empty. It
            // holds the 1-based slot number as an untranslated label and, at geometry.next(), the
            // File_<i> field.
            if( view.get( "UploadTable", geometry.getX(), geometry.getY() ) == null ) {
                ViewComponent c = view.addLabel( geometry, "" + (i+1), null, "UploadTable" );
                ( (LocalizeableComponent)c ).setAutoTranslate( false );
                geometry = geometry.next();
                c = view.addField( geometry, "File_" + i, "UploadTable" );
            }
        }
    }


    public int getSlotCount() {
        return slotCount;
    }


    public void setSlotCount( int slotCount ) {
        this.slotCount = slotCount;
    }

    
    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {

        if( e.getActionCommand().equals( "OK" ) ) {
            // The application must be a ServletApplication and the module named Flyer a Flyer,
            // since both are cast without a check.
            FileManager fileManager = Server.getServer().getFileManager();
            Flyer flyer = (Flyer)application.getModule( "Flyer" );
            Folder folder = flyer.getFolder( host );

            Document document = view.getDocument();

            try {
                String comment = "";

                // Provides the files alias for the URL prefix
                Document config = ( (DocumentBasedFlyerConfig)folder.getFlyer().getConfig() ).getDocument();

                // This will get the URLs of the uploaded files
                ValueList collection = host.collectionValue( fieldName );

                // Example: with server URL S, FilesAlias files and folder Id 42, the prefix is
                // S/files/42, and an uploaded a.pdf gets S/files/42/a.pdf.
                String url = ( (ServletApplication)application ).getServerURL() + "/"
                        + config.stringValue( "FilesAlias" ) + "/" + folder.getDocument().intValue( "Id" );
                File[] files;
                
                for( int i = 0; i < slotCount; i++ ) {
                    String field = "File_" + i;
                    // A slot may yield several files or null. Each file is copied into the folder
                    // under its own name, then deleted, and its URL is appended to the host's
                    // collection.
                    files = fileManager.getFileObjects( document, field );
                    for( int j = 0; files != null && j < files.length; j++ ) {
                        String filename = files[ j ].getName();
                        folder.addFile( filename, new FileInputStream( files[ j ] ), application.getUser(), comment );
                        files[ j ].delete();
                        collection.add( new Value( url + "/" + filename ) );
                    }
                }

                // The dialog closes before the host is saved, so a save error is shown in whatever
                // view is current afterwards.
                application.close( view );

                // Save the external document, which holds the URLs to the uploaded files.
                
                try {
                    host.save( true );
                }
                catch( BaseException ex ) {
                    application.getCurrentView().show( ex );
                }
            }
            catch( java.io.IOException ex ) {
                // On an IOException the dialog stays open with a message and the host is not
                // saved. Files already copied and URLs already appended remain.
                view.showMessage( application.getCaption( "Flyer", "Error copying directory" ) + ": " + ex.getMessage() );
            }
        }
        else if( e.getActionCommand().equals( "More" ) ) {
            // Example: 10 slots become 15, and createFields adds only the five new fields and
            // rows, keeping entries already made.
            slotCount += 5;
            createFields();
            view.redisplay();
        }
        else {
            // Any other command closes the dialog without copying files or changing the host.
            application.close( view );
        }
    }


}
