/*
 * Connects a document's fields to per-field subfolders of its Flyer folder. showFlyer opens the
 * subfolder named after a field, copying the document's access rights to it, and can also open an
 * upload view. Its listener refreshes the field summaries whenever the files change.
 * setFlyerFolderInfo writes a file summary into each string field marked FlyerFolderInfo whose
 * name matches a subfolder. It restores the change state afterwards and saves only when a
 * persistent field actually changed.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.views.PluginView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FieldFlyerUtils {
    
    
    public static void showFlyer( View view, String fieldName, boolean alsoShowUploadView ) throws Exception {
        
        Application application = view.getApplication();
        Document document = view.getDocument();
        Flyer flyer = (Flyer)application.getModule( "Flyer" );
        Folder folder = flyer.getFolder( document );
        String folderName = fieldName;
        Folder fieldFolder = folder.getFolder( folderName, true );
        Document fieldFolderDocument = fieldFolder.getDocument();
        // The folder document takes the viewed document's access rights, so the folder view
        // follows the same permissions.
        fieldFolderDocument.setAccessRights( document.getAccessRights() );
        View folderView = FolderViewCreator.create( application, fieldFolder, 
                new FlyerListenerImpl( view ));
        application.show( folderView );
        boolean isFlyerApp = folderView instanceof PluginView;
        // The upload view opens only on request, and never when the folder view is a PluginView.
        if ( alsoShowUploadView && !isFlyerApp ) {
            application.show( new UploadView( folderView ));
        }

    }

    
    public static void setFlyerFolderInfo( View view ) throws Exception {
        setFlyerFolderInfo( view.getDocument() );
    }
    


    
    public static void setFlyerFolderInfo( Document document ) throws Exception {
        
        Application application = document.getApplication();
        Flyer flyer = (Flyer)application.getModule( "Flyer" );

        // If the Flyer module is absent, the method does nothing.
        if ( flyer != null ) {

            // collect fields of type 0 that are marked for flyer folder info
            Set< String > flyerFields = new HashSet<>(); 
            for ( int i = 0; i < document.size(); i++ ) {
                if ( document.getType( i ) == Value.STRING ) {
                    // The default "0" reads as false, so only fields explicitly marked are
                    // collected.
                    if ( document.getProperty( i, "FlyerFolderInfo", new Value( "0" )).booleanValue() ) {
                        flyerFields.add( document.getName( i ));
                    }
                }
            }
            

            if ( !flyerFields.isEmpty() ) {

                // If the document has no folder, null is returned and nothing is updated.
                Folder folder = flyer.getFolder( document, false );
                if ( folder != null ) {

                    Folder[] documentFolders = folder.getFolders( false );

                    boolean needSave = false;

                    for ( int i = 0; i < documentFolders.length; i++ ) {
                        Folder documentFolder = documentFolders[ i ];
                        String folderName = documentFolder.getName();
                        if ( flyerFields.contains( folderName )) {
                            // An empty folder writes "", which clears an earlier summary.
                            String fieldFlyerInfo = "";
                            if ( documentFolder.countFiles() > 0 ) {
                                if ( application.gui4() ) {
                                    File[] folderFiles = documentFolder.getFiles();
                                    // Files a.pdf and b.png give "a.pdf\nb.png", with no trailing
                                    // newline.
                                    for ( int filesCount = 0; filesCount < folderFiles.length; filesCount++ ) {
                                        File currentFile = folderFiles[ filesCount ];
                                        fieldFlyerInfo += currentFile.getName();
                                        if ( filesCount < folderFiles.length - 1 ) {
                                            fieldFlyerInfo += "\n";
                                        }
                                    }
                                }
                                else {
                                    // Outside gui4, the summary is the file count followed by the
                                    // captioned text.
                                    fieldFlyerInfo = documentFolder.countFiles() + " " + application.getCaption( "Document", "files uploaded" );
                                }
                            }
                            // The change state is saved and restored around setValue, so writing
                            // the summary does not change the document's overall change state.
                            ChangeState state = document.getChangeState();
                            document.setValue( folderName, fieldFlyerInfo );
                            document.setChangeState( state );
                            
                            // A non-persistent field is marked unchanged so it does not count as
                            // an edit. A changed persistent field requests a save instead.
                            if ( !document.isPersistent( document.getIndex( folderName ))) {
                                document.getValue( folderName ).setUnchanged();
                            }
                            else {
                                needSave = needSave || document.getValue( folderName ).hasChanged();
                            }
                            
                        }
                    }

                    // At most one save runs, after all fields have been updated.
                    if ( needSave )
                        document.save( true, false );
                }
            }
        }
    }

    /**
     * Recomputes the field summaries of the viewed document when files change. Any exception is
     * logged through the application rather than thrown.
     */
    static class FlyerListenerImpl implements FlyerListener {
        
        private View view;
        
        public FlyerListenerImpl( View view ) {
            this.view = view;
        }

        @Override
        public void filesChanged() {
            
            try {
                setFlyerFolderInfo( view );
            }
            catch ( Exception e ) {
                view.getApplication().log( e );
            }
            
        }
        
    }

}
