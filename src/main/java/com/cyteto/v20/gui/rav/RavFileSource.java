/*
 * Holds the Reader that rav text is read from. That Reader is built from a class resource, a file,
 * a string or a Reader given directly. Constructors that take a class or object find the file
 * relative to that class through FileUtils.getFileResource. Without a file name, they use the
 * simple class name plus ".rav".
 */
package com.cyteto.v20.gui.rav;

import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

public class RavFileSource {
    
    private Reader reader;
    
    public RavFileSource( Class< ? > hostClass, String fileName ) {
        try {
            // InputStreamReader without a charset argument decodes with the platform default
            // charset.
            reader = new InputStreamReader( FileUtils.getFileResource( hostClass, fileName ) );
        } catch ( FileNotFoundException ex ) {
            // A missing resource becomes an unchecked exception that names both the file and the
            // class, so callers need no throws clause.
            throw new RuntimeException( "Cannot find rav file '" + fileName + "' in package of class '" + hostClass.getName() + "'", ex );
        }
    }
    
    public RavFileSource( Object hostObject, String fileName ) {
        this( hostObject.getClass(), fileName );
    }
    
    public RavFileSource( Object hostObject ) {
        this( hostObject.getClass() );
    }
    
    public RavFileSource( File ravFile ) throws FileNotFoundException {
        this( new FileReader( ravFile ) );
    }
    
    public RavFileSource( Class< ? > hostClass ) {
        this( hostClass, hostClass.getSimpleName() + ".rav" );
    }

    public RavFileSource( Reader reader ) {
        this.reader = reader;
    }
    
    public RavFileSource( String rav ) {
        this.reader = new StringReader( rav );
    }
    
    public RavFileSource( StringBuffer rav ) {
        this( rav.toString() );
    }
    
    /**
     * The same Reader is returned on every call, so a second read continues from where the first
     * one stopped.
     */
    public Reader getReader() {
        return reader;
    }

}
