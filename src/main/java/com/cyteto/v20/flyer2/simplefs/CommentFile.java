/*
 * Keeps the metadata of one file (comment text, client id, user and time) as a Java Properties
 * file. That file sits at the file's relative path under a comments directory. The constructor
 * resolves the path and loads any existing content. Setters change only the in-memory properties
 * until save rewrites the file. Passing null to a setter removes its key, and the time is stored
 * as text through one shared formatter.
 */
package com.cyteto.v20.flyer2.simplefs;

import com.cyteto.v20.util.file.AbsoluteDirectory;
import com.cyteto.v20.util.file.AbsoluteFile;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Holds comments as Java-Properties.
 *
 */
public class CommentFile {


    private Properties properties = new Properties();
    private File realFile;
    /**
     * Pattern with millisecond precision. SimpleDateFormat is not thread-safe, so every use of
     * this shared instance is wrapped in synchronized.
     */
    public final static DateFormat TIME_FORMATTER =
            new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss,SSS" );


    public CommentFile( AbsoluteDirectory commentsDir, RelativeFile commentedFile ) {

        // The comment file mirrors the commented file's relative path under commentsDir.
        realFile = new AbsoluteFile( commentsDir, commentedFile ).getAbsoluteLocation();

        try {
            load();
        }
        catch ( IOException ex ) {
            // A read failure during construction surfaces as an unchecked RuntimeException.
            throw new RuntimeException( "Error storing comment file", ex );
        }

    }


    public void load() throws IOException {
        // A missing file leaves the properties empty. Properties.load adds to the current keys
        // rather than clearing them first.
        if ( realFile.exists() ) {
            InputStream in = new FileInputStream( realFile );
            try {
                properties.load( in );
            }
            finally {
                in.close();
            }
        }
    }


    public void save() throws IOException {
        // Creates missing parent directories first, then overwrites the whole file with all
        // current keys.
        realFile.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream( realFile );
        try {
            properties.store( out, null );
        }
        finally {
            out.close();
        }
    }


    public String getComment() {
        return properties.getProperty( "comment" );
    }


    public String getClientId() {
        return properties.getProperty( "client" );
    }


    public String getUser() {
        return properties.getProperty( "user" );
    }


    public Date getTime() {

        // Stays null when the time key is missing or its text does not match the formatter
        // pattern.
        Date lockTime = null;

        try {
            String timeText = properties.getProperty( "time" );
            if ( timeText != null )
                synchronized ( TIME_FORMATTER ) {
                    lockTime = TIME_FORMATTER.parse( timeText );
                }
        }
        catch ( ParseException ex ) {
            // Ignore: lockTime is null
        }

        return lockTime;

    }


    public void setComment( String comment ) {
        if ( comment == null )
            properties.remove( "comment" );
        else
            properties.setProperty( "comment", comment );
    }


    public void setClientId( String clientId ) {
        if ( clientId == null )
            properties.remove( "client" );
        else
            properties.setProperty( "client", clientId );
    }


    public void setUser( String user ) {
        if ( user == null )
            properties.remove( "user" );
        else
            properties.setProperty( "user", user );
    }


    public void setTime( Date time ) {
        // A null time removes the key, so getTime will then return null.
        if ( time == null )
            properties.remove( "time" );
        else
            synchronized ( TIME_FORMATTER ) {
                properties.setProperty( "time", TIME_FORMATTER.format( time ) );
            }
    }

}
