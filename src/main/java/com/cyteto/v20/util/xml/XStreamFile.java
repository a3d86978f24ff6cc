/*
 * Reads and writes objects as XML through XStream, bound either to files or to streams fixed at
 * construction. Writing puts an XML header that names the charset ahead of XStream's output.
 * Reading from a file takes the charset from the file itself through XMLUtils. One XStream is
 * created lazily and reused, so aliases or converters set through getXStream() apply to every
 * later call. File-bound readers and writers are opened for each call and dropped afterwards,
 * while stream-bound ones are closed by the first call that consumes them.
 */
package com.cyteto.v20.util.xml;

import com.cyteto.v20.J;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class XStreamFile {
    
    
    /**
     * Both files are null when the object is built from streams; the single-File constructors use
     * the same file for reading and writing.
     */
    private File inFile, outFile = null;
    private InputStream in;
    private Writer out;

    private XStream xstream;
    
    /**
     * Left null by the InputStream-only constructor.
     */
    private Charset charset;

    
    public XStreamFile( File file ) {
        this( file, file, "UTF-8" );
    }

    
    public XStreamFile( File file, String charset ) {
        this( file, file, charset );
    }
    
    
    /**
     * Charset.forName throws for an unknown or illegal charset name, so a bad name fails here
     * rather than on the first write.
     */
    public XStreamFile( File inFile, File outFile, String charset ) {
        this( inFile, outFile, Charset.forName( charset ) );
    }

    
    public XStreamFile( File inFile, File outFile, Charset charset ) {
        this.inFile = inFile;
        this.outFile = outFile;
        this.charset = charset;
    }
    
    
    /**
     * Supports reading only: toXml throws because both out and outFile stay null.
     */
    public XStreamFile( InputStream in ) {
        this.in = in;
    }

    
    public XStreamFile( InputStream in, OutputStream out, String charset )
            throws FileNotFoundException {
        this( in, out, Charset.forName( charset ) );
    }
    
    
    public XStreamFile( InputStream in, OutputStream out, Charset charset ) {
        this.in = in;
        this.out = FileUtils.createWriter( out, charset );
        this.charset = charset;
    }
    
    
    public XStreamFile( OutputStream out, String charset ) {
        this( out, Charset.forName( charset ) );
    }
    
    
    public XStreamFile( OutputStream out, Charset charset ) {
        // The null input makes fromXml throw "No input stream or file defined", because inFile is
        // null as well.
        this( null, out, charset );
    }

    
    /**
     * The instance is shared by toXml, fromXml and both object-stream factories, so configuration
     * applied to it before those calls is honoured.
     */
    public XStream getXStream() {
        if ( xstream == null ) {
            xstream = new XStream();
        }
        return xstream;
    }
    
    
    public void toXml( Object object ) throws IOException {
        
        if ( out == null ) {
        
            if ( outFile == null ) {
                throw new RuntimeException( "No output stream or file defined" );
            }
            
            if ( outFile == null ) {
                throw new RuntimeException( "No output charset defined" );
            }
            
            // A writer opened here is closed and cleared in the finally block below, so the next
            // call opens the file again.
            out = FileUtils.createWriter( outFile, charset );
        }
        
        try {
            toXml( getXStream(), out, object, charset );
        } finally {
            // a writer opened on the file is closed after each write
            if ( outFile != null ) {
                J.close( out );
                out = null;
            }
        }
        
    }
    
    
    public static void toXml(
            XStream xstream, OutputStream out, Object object, String charset )
            throws IOException {
        
        // The same name drives both the byte encoding and the header, so the declared encoding
        // matches the bytes; an unsupported name makes OutputStreamWriter throw
        // UnsupportedEncodingException.
        toXml( xstream, new OutputStreamWriter( out, charset ), object,
                Charset.forName( charset ) );
    
    }
        
        
    public static void toXml(
            XStream xstream, Writer out, Object object, Charset charset )
            throws IOException {

        writeXmlHeader( out, charset );
        xstream.toXML( object, out );
        // Closing here also closes the caller's writer and its underlying stream, so a
        // stream-bound XStreamFile can write only once.
        out.close();

    }


    public static void writeXmlHeader( Writer out, Charset charset )
            throws IOException {

        // The header is built from the charset's display name, for example "UTF-8", and is
        // followed by a blank line before the XStream output.
        out.write( XMLUtils.createXmlHeader( charset.displayName() ));
        out.write( "\n\n" );        
    }


    public Object fromXml() throws IOException {
        
        Charset charset = null;
        
        // A charset detected in the file takes priority over the configured one; Charset.forName
        // never returns null, so the fallback below applies only when no input file is set.
        if ( inFile != null ) {
            String charsetName = XMLUtils.findCharsetName( inFile );
            charset = Charset.forName( charsetName );
        }
        
        if ( charset == null ) {
            charset = this.charset;
        }
        
        if ( in == null ) {
        
            if ( inFile == null ) {
                throw new RuntimeException( "No input stream or file defined" );
            }
        
            in = new FileInputStream( inFile );
            
        }
        
        try {
            return fromXml( getXStream(), in, charset );
        } finally {
            // Only the field is cleared, because the static fromXml has already closed the stream;
            // the next call therefore reopens the file.
            if ( inFile != null ) {
                in = null;
            }
        }
        
    }
    
    
    public static Object fromXml(            
            XStream xstream, InputStream in, Charset charset ) {
        
        try {
            return xstream.fromXML( in );
        } finally {
            try {
                // A failure to close is swallowed, so it cannot replace the parsed result or the
                // exception thrown by the parse.
                in.close();
            } catch ( IOException e ) {
            }
        }

    }
        
    
    public ObjectOutputStream createObjectOutputStream( String rootNodeName )
            throws IOException {

        // UTF-8 is always used here, whatever charset was configured, and outFile must be set.
        Charset charset = Charset.forName( "UTF-8" );
        out = FileUtils.createWriter(
            new FileOutputStream( outFile ), charset );
        writeXmlHeader( out, charset );
        // The header is flushed before XStream writes its root element, so the header comes first
        // in the file.
        out.flush();
        
        return getXStream().createObjectOutputStream( out, rootNodeName );
        
    }

    
    public ObjectInputStream createObjectInputStream() throws IOException {
        
        // The file is read as UTF-8 without the charset detection that fromXml performs.
        InputStreamReader in = new InputStreamReader(
            new FileInputStream( inFile ), Charset.forName( "UTF-8" ));
        return getXStream().createObjectInputStream( in );
        
    }
}
