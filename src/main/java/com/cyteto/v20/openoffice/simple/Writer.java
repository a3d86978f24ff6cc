package com.cyteto.v20.openoffice.simple;

import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOException;
import com.cyteto.v20.openoffice.OOFilters;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Simple text document writer
 */
public class Writer {
    
    
    private OOConnection connection;
    
    private XTextDocument document;
    
    private File currentFile;
    
    /**
     * Standard constructor
     * 
     * @param connection    open office connection
     */
    public Writer( OOConnection connection ) {
        this.connection = connection;
    }
    
    
    /**
     * Open existing file
     * 
     * @param file      file to open
     * @throws OOException
     */
    public void open( String file ) throws OOException  {
        open( new File( file ) );
    }
    
    /**
     * Open existing file
     * 
     * @param file      file to open
     * @throws OOException
     */
    public void open( File file ) throws OOException {
        XDesktop xDesktop = connection.getDesktop();
        XComponent xComponent = connection.openFile( xDesktop, file );
        if( document != null )
            document.dispose();
        document = connection.getTextDocument( xComponent );
        // Remembered so save() can store back to the same file; create() clears it.
        currentFile = file;
    }
    
    /**
     * Create new empty document
     * 
     * @throws OOException
     */
    public void create() throws OOException {
        XDesktop xDesktop = connection.getDesktop();
        XComponent xComponent = connection.newTextDocument( xDesktop );
        if( document != null )
            document.dispose();
        document = connection.getTextDocument( xComponent );
        currentFile = null;
    }
    
    
    /**
     * Save current document
     * 
     * @throws OOException
     * @throws MalformedURLException
     */
    public void save() throws OOException, MalformedURLException {
        // A document made by create() and never saved with saveAs has no file.
        if( currentFile == null )
            throw new RuntimeException( "No current file" );
        saveAs( currentFile );
    }
    
    /**
     * Save current document under new file name
     * 
     * @param file      new filename
     * @throws MalformedURLException
     * @throws OOException
     */
    public void saveAs( String file ) 
    throws MalformedURLException, OOException {
        saveAs( new File( file ) );
    }

    /**
     * Save current document under new file name
     * 
     * @param file      new file
     * @throws MalformedURLException
     * @throws OOException
     */
    public void saveAs( File file ) 
    throws MalformedURLException, OOException {
        
        // The format comes from the file name; an unrecognised one falls back to ODT.
        OOFilters.Format format = OOFilters.guessFormat( file );
        
        if( format == null ) {
            format = OOFilters.Format.ODT;
        }
        
        PropertyValue[] lProperties = OOFilters.propertiesForSave( format );
        
        try {
            XStorable storable = UnoRuntime.queryInterface(
                    XStorable.class, document );
            // storeToURL writes a copy to a file URL built from the path.
            storable.storeToURL( file.toURI().toURL().toExternalForm(), 
                    lProperties );
            
        } catch ( IOException ex ) {
            throw new OOException( ex, 
                "Error saving document to file '" + 
                file.getAbsolutePath() + "'" );
            
        } finally {
            // The document is always disposed, even on failure, so it can't be written or saved
            // again after saveAs.
            document.dispose();
            document = null;
        }
    }

    
    /**
     * Write string to document
     * 
     * @param text      text to write to the end of the document
     */
    public void write( String text ) throws Exception {

        XText xText = document.getText();
        XTextCursor curText = xText.createTextCursor();
        // Passing false moves the cursor without selecting, so insertString appends and replaces
        // nothing.
        curText.gotoEnd( false );
        xText.insertString( curText, text, false );
    }
          
    
}
