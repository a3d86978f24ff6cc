package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a view for uploading files. The file dialog will allow the user
 * to upload up to allowed files in total. Before the action is send,
 * it will move the transient files to the target directory. The action command
 * "OK" or "CANCEL" is prefixed by 'actionPrefix', if one has been given
 * in the constructor.
 */
public class SimpleUploadDialog
{


    private Application application;
    private Document data;
    private int allowedFiles;
    private File targetDir;
    private ExtendedActionListener externalActionListener;
    private File[] files;
    private String actionPrefix;
    private int minFiles;
    private SimpleInputDialog dialog;


    /**
     * Constructor
     *
     * @param allowedExtensions optional extension to check, e.g. ".doc;.docx"
     * @param minFiles minimal number of files
     * @param allowedFiles maximum number of files
     * @param targetDir the target directory
     * @param externalActionListener called upon upload or cancel
     */
    public SimpleUploadDialog( Application application,
                               String header,
                               String message,
                               String allowedExtensions,
                               int minFiles,
                               int allowedFiles,
                               File targetDir,
                               ExtendedActionListener externalActionListener,
                               String actionPrefix )
        throws IOException
    {

        this.application = application;
        this.minFiles = minFiles;
        // Values below 1 become 5. The loop below reads the parameter again, which the assignment
        // also set to 5, so both agree.
        this.allowedFiles = allowedFiles < 1 ? allowedFiles = 5 : allowedFiles;
        this.targetDir = targetDir;
        this.externalActionListener = externalActionListener;
        this.actionPrefix = actionPrefix;
        this.data = new Document( application );

        // One file field per allowed file, named InputFile_0 up to InputFile_(n-1); oK reads the
        // same names.
        for( int i=0; i<allowedFiles; i++ ) {
            String field = "InputFile_" + i;
            data.addValue( field, Value.STRING );
            data.setProperty( field, "Caption", new Value( " " ));
            data.setProperty( field, "ShowLoadButton", new Value( "1" ));
            if( allowedExtensions != null ) {
                data.setProperty( field, "AllowedExtensions", new Value( allowedExtensions ));
            }
        }
        // Multipart submission is needed for the file fields to carry uploads.
        data.setProperty( "Multipart", new Value( "1" ));

        // Dispatches the dialog's OK and Cancel actions to oK and cancel on this object.
        ActionListenerHelper actionListener = new ActionListenerHelper( this );
        dialog = new SimpleInputDialog(
                    "<STRONG>" + header + "</STRONG>" + "<BR>" + message,
                    data, actionListener );
        dialog.setIcon( "upload" );

        application.show( dialog );

    }


    public File[] getFiles()
    {
        return files;
    }


    /**
     * Collects every uploaded file, checks the count limits and moves the files into targetDir
     * before notifying the external listener.
     */
    public void oK( ActionEvent e, View view )
        throws Exception
    {

        FileManager fileManager = Server.getServer().getFileManager();

        List<File> uploadedFiles = new ArrayList<File>();

        for( int i=0; i<allowedFiles; i++ ) {
            String field = "InputFile_" + i;
            File[] currentFiles = fileManager.getFileObjects( data, field );
            // A field with no upload may give null, which adds nothing.
            for( int j=0; currentFiles != null && j<currentFiles.length; j++ ) {
                uploadedFiles.add( currentFiles[j] );
            }
        }

        int count = uploadedFiles.size();

        // Min files check

        if( minFiles > 0 && count < minFiles ) {
            application.showMessage( new LocalizedString( "Error", "Required number files $0",
                    "" + minFiles ).toString( application ));
            return;
        }

        // Max files check

        if( allowedFiles > 0 && count > allowedFiles ) {
            application.showMessage( application.getCaption( "Error", "Maximum number of files is" ) +
                    " " + allowedFiles );
            return;
        }

        // Move to target directory

        files = new File[ count ];

        // Created if missing, so the moves below have a destination.
        targetDir.mkdirs();

        int index = 0;
        for( File uploadedFile : uploadedFiles ) {
            if( uploadedFile.exists() ) {
                FileUtils.move( uploadedFile, targetDir );
                String fileName = uploadedFile.getName();
                // Refers to the moved copy by its original name in targetDir.
                files[ index++ ] = new File( targetDir, fileName );
            }
        }


        // Default return

        String action = "OK";
        if( actionPrefix != null ) {
            action = actionPrefix + action;
        }

        // The event source is this dialog, not the input view, so listeners can read getFiles().
        externalActionListener.actionPerformed( new ActionEvent( this, e.getID(), action ));

    }


    public void cancel( ActionEvent e, View view )
        throws Exception
    {

        // Upper case "CANCEL", unlike the "Cancel" command sent by the inner dialog.
        String action = "CANCEL";
        if( actionPrefix != null ) {
            action = actionPrefix + action;
        }

        externalActionListener.actionPerformed( new ActionEvent( this, e.getID(), action ));

    }


    public View getView()
    {
        return dialog;
    }


    public File getTargetDir()
    {
        return targetDir;
    }


}
