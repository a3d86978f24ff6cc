package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.textsearch.RegexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils {

    /**
     * Shared by all pipe methods: -1 means not yet read; the first pipe call sets it from the
     * system property, falling back to 4096 when the property is missing or not positive. The
     * value is then kept for the life of the class.
     */
    private static int bufferSize = -1;


    public static String[] dir( String pathAndWildcards ) {
        return dir( pathAndWildcards, true );
    }

    /** @param pathAndWildcards May contain wildcards: *, ?
        @param caseSensitive */
    public static String[] dir( String pathAndWildcards, boolean caseSensitive ) {

        // When the argument names an existing directory, its whole listing is returned and the
        // caseSensitive flag is ignored.
        File file = new File( pathAndWildcards );
        if( file.isDirectory() ) return file.list();
        else {
            // The part after the last separator is used as the wildcard pattern. A bare name with
            // no separator is matched in the current directory.
            String parent = file.getParent();
            file = new File( parent == null ? "." : parent );
            String[] fileList =
                file.list(
                    new FileFilter( parent == null ? pathAndWildcards : pathAndWildcards.substring( parent.length() +1), caseSensitive ) );
            // File.list returns null when the parent directory does not exist or cannot be read;
            // callers get an empty array instead.
            if( fileList == null ) return new String[ 0 ];
            else return fileList;
        }
    }

    public static File[] dirFiles( String pathAndWildcards ) {
        return dirFiles( pathAndWildcards, true );
    }

    /** @param pathAndWildcards May contain wildcards: *, ?
        @param caseSensitive */
    public static File[] dirFiles( String pathAndWildcards, boolean caseSensitive ) {

        // Same split as dir(String, boolean), but full File objects are returned instead of names.
        File file = new File( pathAndWildcards );
        if( file.isDirectory() ) return file.listFiles();
        else {
            String parent = file.getParent();
            file = new File( parent == null ? "." : parent );
            File[] fileList =
                file.listFiles(
                    new FileFilter( parent == null ? pathAndWildcards : pathAndWildcards.substring( parent.length() +1), caseSensitive ) );
            // A missing or unreadable parent yields null from listFiles, which is turned into an
            // empty array.
            if( fileList == null ) return new File[ 0 ];
            else return fileList;
        }
    }


    public static void copy( String source, String target ) throws IOException {
        copy( new File( source ), new File( target ) );
    }

    public static void copy( File source, File target ) throws IOException {
        copyImpl( source, target );
    }

    public static void move( String source, String target ) throws IOException {
        move( new File( source ), new File( target ) );
    }

    /**
     * The source is deleted only after the copy returns without an exception. The result of delete
     * is ignored, so a failed delete leaves both files in place.
     */
    public static void move( File source, File target ) throws IOException {
        copy( source, target );
        source.delete();
    }

    public static void moveFile( String source, String target ) throws IOException {
        move( source, target );
    }

    /** Ersetzt in allen Zeilen einer Datei den gesuchten String
        durch den einzufügenden String.
        Die Datei wird komplett ausgelesen, manipuliert und in eine Kopie
        mit dem Präfix "Kopie_" geschrieben */
    public static void replaceInFile(String filePath, String searchString,
            String pasteString) {
        // The early return compares the original strings, so only an identical replacement
        // writes no copy. The replacement itself uses the original strings.
        if (searchString.equals(pasteString))
            return; // Wenn beide gleich sind gibt es nichts umzuwerten

        BufferedReader in = null;
        FileWriter out = null;
        try {
            in = new BufferedReader(new FileReader(filePath));
            // The prefix is glued to the whole path, so a path with directories gives
            // "Kopie_dir/name", which resolves relative to the working directory.
            out = new FileWriter("Kopie_" + filePath);

            String s;

            while ((s = in.readLine()) != null) {
                // Every line is written back with "\n", so CRLF endings become LF and the copy
                // always ends with a newline.
                s = StringUtils.change(searchString, pasteString, s);
                out.write(s + "\n");
            }

            out.flush();
            out.close();
            in.close();

        } catch (FileNotFoundException fnfe) {
            System.err.println(fnfe);
        } catch (IOException ioe) {
            System.err.println(ioe);
        } finally {
            J.close(out);
            J.close(in);
        }
    }

    /** @param file The file to create, an OuputStream will be opened with
        FileOutputStream, so the file will be overwritten
        @param charset */
    public static Writer createWriter( File file, Charset charset ) throws FileNotFoundException {
        // FileOutputStream truncates an existing file; the returned writer owns the stream and
        // must be closed by the caller.
        return createWriter( new FileOutputStream( file ), charset );
    }

    public static Writer createWriter( OutputStream out, Charset charset ) {
        return new OutputStreamWriter( out, charset );
    }

    /**
     * Liest den Inhalt der angegebenen Datei und gibt ihn als String zurück.
     * <p>
     * Es werden alle Typen von Zeilenumbrüchen unterstützt,
     * der Rückgabestring enthält nur normale \n-Zeilenumbrüche.
     */
    public static StringBuffer readFile(String fileName) throws FileNotFoundException, IOException {
        return readFile( new File( fileName ) );
    }

    public static StringBuffer readFile(File file) throws FileNotFoundException, IOException {
        return readFile( new FileReader( file ) );
    }

    /** Diese Methode benutzt einen BufferedReader !
        Der Inhalt der Datei wird also zeilenweise ausgelesen. daher ist der Zugriff schnell. */
    public static StringBuffer readFile(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);

        StringBuffer data = new StringBuffer();

        // The separator is added before every line except the first, so there is no trailing
        // newline. For example, "a\r\nb\n" reads back as "a\nb".
        String nl = "";
        String s;

        try {
            while ((s = in.readLine()) != null) {
                data.append( nl );
                nl = "\n";
                data.append( s );
            }
        }
        finally {
            // The reader is closed here, so callers must not reuse it afterwards.
            reader.close();
        }
        return data;
    }

    /** Stellt sicher, dass der Pfad das Trennzeichen / verwendet, und dass
        er nicht mit / endet */
    public static String beautifyPathname( String pathname ) {
        // null becomes "", which getCanonicalPath turns into the current working directory.
        if( pathname == null ) pathname = "";
        pathname = beautifyFilename( pathname );
        // Only one trailing slash is removed. Canonical paths normally have none, except a root
        // such as "/", which becomes "".
        if( pathname.endsWith( "/" ) )
            pathname = pathname.substring( 0, pathname.length() -1 );
        return pathname;
    }

    /** Stellt sicher, dass der Pfad das Trennzeichen / verwendet */
    public static String beautifyFilename( String filename ) {
        if( filename == null ) filename = "";
        filename = filename.replace( '\\', '/' );
        try {
            // On Windows the canonical path uses backslashes again, so they are replaced by '/'
            // once more. Failures keep the slash-converted input.
            filename = new File( filename ).getCanonicalPath().replace( '\\', '/' );
        }
        catch( Exception ex ) {
            // nix
        }
        return filename;
    }

    /**
     * Ermittelt, ob ein Pfad relativ ist
     * @param fileName ein Pfad oder null
     * @return true, wenn der übergebene String null oder leer ist oder
     * kein absoluter Pfad ist.
     *
     * Absolute Pfade sind unter Windows z.B.
     * C:/ c:\ und Netzwerkpfade, die mit \\ beginnen,
     * sonst Pfade, die mit / beginnen.
     */
    public static boolean isRelative( String fileName ) {

        // null and blank input count as relative; the name is trimmed before checking.
        if( fileName != null && fileName.trim().length() != 0 ) {

            fileName = fileName.trim();

            // The check uses the JVM's own os.name, not the style of the path, so "C:/x" counts as
            // relative on UNIX.
            if( System.getProperty( "os.name" ).toLowerCase().indexOf( "windows" ) != -1 ) {

                // C:\...
                // C:/...
                // \\server

                if( fileName.startsWith( "\\\\" ) ) return false;
                else if(
                    fileName.length() < 3 ) return true; // too short
                else if(
                        fileName.charAt( 1 ) == ':' &&
                        (fileName.charAt( 2 ) == '\\' || fileName.charAt( 2 ) == '/' ) ) return false;
                else return true;
            }
            else { // UNIX
                return fileName.charAt( 0 ) != '/';
            }
        }
        else {
            return true;
        }
    }


    private static void copyImpl( File source, File target ) throws IOException {

        InputStream in = new FileInputStream( source );
        try {
            // Copying into an existing directory keeps the source's file name.
            if( target.isDirectory() ) target = new File( target, source.getName() );

            OutputStream out = new FileOutputStream( target );
            try {
                // Both streams are closed even if pipe throws.
                pipe( in, out );
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * The constructor calls start(), so the thread is already running once construction returns.
     * Exceptions are only printed and never reach the caller.
     */
    static class PipeThread extends Thread {

        private InputStream in;
        private OutputStream out;

        public PipeThread( InputStream in, OutputStream out ) {
            this.in = in;
            this.out = out;
            start();
        }

        @Override
        public void run() {

            try {
                FileUtils.pipe( in, out );
            }
            catch( IOException ex ) {
                ex.printStackTrace();
            }
        }
    }


    /** Startet einen Thread, der die Daten von <code>in</code> zu <code>out</code> weiterleitet
        @param in Auf diesen InputStream wird direkt der read-Operator ausgeführt
        @param out Auf diesen Output stream wird direkt der write-Operator ausgeführt */
    public static Thread pipeBackground( InputStream in, OutputStream out ) throws IOException {
        return new PipeThread( in, out );
    }

    /** Read all data from <code>in</code> and writes it to <code>out</code>.
        Does not close either of them.
        <code>out</code> is not flushed.
    */
    public static void pipe( InputStream in, OutputStream out ) throws IOException {

        // The lazy init is not synchronized. Racing threads at worst compute the same value twice.
        if( bufferSize == -1 ) {
            if( System.getProperty( "com.cyteto.v20.util.FileUtils.bufferSize" ) != null )
                bufferSize = Value.toInt( System.getProperty( "com.cyteto.v20.util.FileUtils.bufferSize" ) );
            if( bufferSize <= 0 ) bufferSize = 4096;
        }

        // A new buffer is allocated per call, so concurrent pipes share no state apart from
        // bufferSize.
        byte[] buffer = new byte[ bufferSize ];
        for(
                int read = in.read( buffer );
                read != -1;
                read = in.read( buffer ) ) {
            out.write( buffer, 0, read );
        }
    }

    /** Read all data from <code>in</code> and writes it to <code>out</code>.
        Does not close either of them.
        <code>out</code> is flushed.
        This method uses an InputStreamReader around <code>in</code>.
    */
    public static void pipe( InputStream ins, Writer out ) throws IOException {

        if( bufferSize == -1 ) {
            if( System.getProperty( "com.cyteto.v20.util.FileUtils.bufferSize" ) != null )
                bufferSize = Value.toInt( System.getProperty( "com.cyteto.v20.util.FileUtils.bufferSize" ) );
            if( bufferSize <= 0 ) bufferSize = 4096;
        }

        char[] buffer = new char[ bufferSize ];
        // Decodes with the platform default charset. The reader is not closed, in line with the
        // contract.
        InputStreamReader in = new InputStreamReader( ins );
        for(
                int read = in.read( buffer );
                read != -1;
                read = in.read( buffer ) ) {
            out.write( buffer, 0, read );
        }
        out.flush();
    }


    /** Read all data from <code>in</code> and writes it to <code>out</code>.
        Does not close either of them.
        <code>out</code> is not flushed.
    */
    public static void pipe( Reader in, Writer out ) throws IOException {

        if( bufferSize == -1 ) {
            if( System.getProperty( "com.cyteto.v20.util.FileUtils.bufferSize" ) != null )
                bufferSize = Value.toInt( System.getProperty( "com.cyteto.v20.util.FileUtils.bufferSize" ) );
            if( bufferSize <= 0 ) bufferSize = 4096;
        }

        char[] buffer = new char[ bufferSize ];
        for(
                int read = in.read( buffer );
                read != -1;
                read = in.read( buffer ) ) {
            out.write( buffer, 0, read );
        }
    }


    /** Reads data from in1, in2 and writes it to <code>out</code>.
        Does not close any of them.
    */
    public static void pipe( InputStream in1, InputStream in2, OutputStream out ) throws IOException, InterruptedException {
        // Both streams are written to out concurrently, so their chunks may interleave in any
        // order.
        InputStream[] ins = new InputStream[ 2 ];
        ins[ 0 ] = in1;
        ins[ 1 ] = in2;
        pipe( ins, out );
    }


    /** Pipes all data from the input streams to the output stream,
        one thread per input stream. Waits until all threads are done.
    @param ins Input streams to read from
    @param out Output stream to write to
    */
    public static void pipe( InputStream[] ins, OutputStream out ) throws IOException, InterruptedException {

        Thread[] threads = new Thread[ ins.length ];

        // The local class records the IOException so the waiting caller can rethrow it after join.
        class PipeThread extends Thread {

            public InputStream in;
            public OutputStream out;
            public IOException ex;

            @Override
            public void run() {

                setName( "bsm.FileUtils.pipe" );

                try {
                    // Several threads write to the same out without locking. Chunk order depends
                    // on scheduling.
                    FileUtils.pipe( in, out );
                }
                catch( IOException ex ) {
                    this.ex = ex;
                }

            }

        }

        // END OF CLASS

        for( int i = 0; i < ins.length; i++ ) {

            threads[ i ] = new PipeThread();
            ((PipeThread)threads[ i ]).in = ins[ i ];
            ((PipeThread)threads[ i ]).out = out;
            threads[ i ].start();
        }

        // Threads are joined in array order. Only the first recorded exception in that order is
        // thrown, and the remaining threads are not joined once it is.
        for( int i = 0; i < ins.length; i++ ) {

            threads[ i ].join();
            if( ((PipeThread)threads[ i ]).ex != null ) {
                throw ((PipeThread)threads[ i ]).ex;
            }
        }
    }


    /**
     * Eliminiert überflüssige Zeichen aus einem Dateinamen (Im Dateinamen ist nicht der Pfad enthalten)
     */
    public static String purifyFileName( String filename ) {

        // null is passed through unchanged.
        if( filename == null ) return filename;

        if( filename.indexOf( "\n" ) != -1 ) filename = filename.replace( '\n', '_' );

        if( filename.indexOf( ":" ) != -1 ) filename = filename.replace( ':', '_' );

        if( filename.indexOf( "?" ) != -1 ) filename = filename.replace( '?', '_' );

        if( filename.indexOf( "*" ) != -1 ) filename = filename.replace( '*', '_' );

        if( filename.indexOf( "/" ) != -1 ) filename = filename.replace( '/', '_' );

        if( filename.indexOf( "\\" ) != -1 ) filename = filename.replace( '\\', '_' );

        if( filename.indexOf( "\"" ) != -1 ) filename = filename.replace( '"', '_' );

        if( filename.indexOf( "<" ) != -1 ) filename = filename.replace( '<', '_' );

        if( filename.indexOf( ">" ) != -1 ) filename = filename.replace( '>', '_' );

        if( filename.indexOf( "|" ) != -1 ) filename = filename.replace( '|', '_' );

        if( filename.indexOf( "ä" ) != -1 ) filename = filename.replace( 'ä', '_' );

        if( filename.indexOf( "ö" ) != -1 ) filename = filename.replace( 'ö', '_' );

        if( filename.indexOf( "ü" ) != -1 ) filename = filename.replace( 'ü', '_' );

        if( filename.indexOf( "Ä" ) != -1 ) filename = filename.replace( 'Ä', '_' );

        if( filename.indexOf( "Ö" ) != -1 ) filename = filename.replace( 'Ö', '_' );

        if( filename.indexOf( "Ü" ) != -1 ) filename = filename.replace( 'Ü', '_' );

        if( filename.indexOf( "ß" ) != -1 ) filename = filename.replace( 'ß', '_' );

        if( filename.indexOf( "$" ) != -1 ) filename = filename.replace( '$', '_' );

        // File.pathSeparatorChar is ':' or ';', depending on the platform.
        if( filename.indexOf( File.pathSeparatorChar ) != -1 ) filename = filename.replace( File.pathSeparatorChar, '_' );

        if( filename.indexOf( File.separatorChar ) != -1 ) filename = filename.replace( File.separatorChar, '_' );

        return filename;
    }


    /**
     * Eliminiert überflüssige Zeichen aus einem Dateinamen (Im Dateinamen ist nicht der Pfad enthalten)
     *
     * Ersetzt nicht erlaubte Zeichen durch =XX
     */
    public static String purifyFileName2( String fileName ) {
        // Encodes the listed characters as =XX so that unPurifyFileName2 can restore them, unlike
        // the '_' replacement.
        return StringUtils.encodeQP( fileName, ":?*\\/\"<>|" );
    }


    public static String unPurifyFileName2( String fileName ) {
        return StringUtils.decodeQP( fileName );
    }


    /**
     * Eliminiert überflüssige Zeichen aus einem Dateinamen (Im Dateinamen ist nicht der Pfad enthalten)
     */
    public static String purifyFileNameNoUmlauts( String fileName ) {

        StringBuilder b = null;

        if( fileName != null ) {

            final int length = fileName.length();
            b = new StringBuilder( length );

            for( int i = 0; i < length; i++ ) {

                final char c = fileName.charAt( i );

                // Umlauts and ß are transliterated to two letters, so the result can be longer
                // than the input. For example, "Maß" becomes "Mass".
                if( c == 'ä' ) b.append( "ae" );
                else if( c == 'ö' ) b.append( "oe" );
                else if( c == 'ü' ) b.append( "ue" );
                else if( c == 'ß' ) b.append( "ss" );
                else if( c == 'Ä' ) b.append( "Ae" );
                else if( c == 'Ö' ) b.append( "Oe" );
                else if( c == 'Ü' ) b.append( "Ue" );
                else if( c == '\n' || c == ' ' || c == ':' || c == '?' || c == '*' || c == '§' || c == '$'
                    || c == '%' || c == '&' || c == File.pathSeparatorChar || c == '/' || c == '\\' || c == '"'
                    || c == '|' || c == '<' || c == '>' ) {
                    b.append( '_' );
                }
                else {
                    b.append( c );
                }
            }
        }

        // Returns null only for null input.
        return b == null ? null : b.toString();
    }


    public static String cleanFileName( String fileName ) {

        // Forbidden characters are removed rather than replaced, so distinct names can collapse
        // into the same name.
        return StringUtils.replaceAny( fileName, "\\/:*?\"<>|", "" );
    }


    public static InputStream getFileResource( Object caller, String filename ) throws FileNotFoundException {

        File file = new File( filename );
        // A file on disk takes precedence over a classpath resource of the same name. A missing
        // resource gives null, not an exception.
        if( file.exists() ) return new FileInputStream( file );

        if( caller instanceof Class ) {
            // A Class argument resolves relative to that class, not to java.lang.Class.
            return ((Class)caller).getResourceAsStream( filename );
        } else {
            return caller.getClass().getResourceAsStream( filename );
        }
    }


    public static void rmdir( String dir ) {

        rmdir( new File( dir ) );
    }


    public static void rmdir( File dir ) {

        if( dir.exists() ) {
            Deleter deleter = new Deleter();
            deleter.setDir( dir );
            // Delegates the recursive delete to the Ant Delete task, which needs the project setup
            // done in Deleter.
            deleter.execute();
        }
    }


    private static class Deleter extends org.apache.tools.ant.taskdefs.Delete {

        public Deleter() {
            // An Ant task run outside a build needs its own initialised project and target before
            // execute.
            project = new org.apache.tools.ant.Project();
            project.init();
            taskType = "delete";
            taskName = "delete";
            target = new org.apache.tools.ant.Target();
        }
    }


    public static File[] ls( File directory, boolean recursive ) {

        List<File> list = new ArrayList<File>();
        lsImpl( directory, recursive, list );
        File[] result = new File[ list.size() ];
        return list.toArray( result );
    }


    private static void lsImpl( File directory, boolean recursive, List<File> list ) {

        // listFiles returns null for a non-directory or an unreadable directory, which is skipped.
        File[] fileList = directory.listFiles();
        if( fileList == null ) return;

        for( int i = 0; i < fileList.length; i++ ) {


            // Parents are added before their contents, giving a pre-order listing.
            list.add( fileList[ i ] );

            if( recursive && fileList[ i ].isDirectory() ) {
                lsImpl( fileList[ i ], recursive, list );
            }
        }
    }


    /**
     * Compares two texts line by line and stops at the first difference.
     * @param log May be null. Receives a description of the first difference found.
     * @return true if they are equal
     */
    public static boolean equalTextFiles(
            BufferedReader leftFile, BufferedReader rightFile, StringBuffer log )
        throws IOException {

        // Line numbers in the log start at 1.
        int index = 1;
        String leftLine = leftFile.readLine();
        String rightLine = rightFile.readLine();
        while( leftLine != null && rightLine != null ) {

            // Lines are compared with the three flags of StringUtils.equal set to false.
            if( !StringUtils.equal( leftLine, rightLine, false, false, false ) ) {

                if( log != null ) {
                    log
                        .append( "Found diff in line " ).append( index ).append( ":\n" )
                        .append( "left: '" ).append( leftLine ).append( "'\n" )
                        .append( "right: '" ).append( rightLine ).append( "'\n" );
                }

                return false;
            }

            leftLine = leftFile.readLine();
            rightLine = rightFile.readLine();
            index++;
        }

        // An equal prefix with unequal length means the files differ; the longer side is named in
        // the log.
        if( leftLine != null ) {
            if( log != null ) {
                log.append( "Left file contains more lines than right file" );
            }
            return false;
        }

        else
        if( rightLine != null ) {
            if( log != null ) {
                log.append( "Right file contains more lines than left file" );
            }
            return false;
        }

        return true;
    }


    public static DirDiff dirDiff( File leftDir, File rightDir ) {
        return new DirDiff( leftDir, rightDir );
    }


    public static java.io.FileFilter regexFilter( String fileNamePattern ) {
        return new RegexFilter( fileNamePattern );
    }

    public static java.io.FileFilter wildcardFilter( String fileNamePattern ) {
        return new WildcardFilter( fileNamePattern );
    }


    public static class RegexFilter implements java.io.FileFilter {

        private Pattern pattern;

        public RegexFilter( String fileNamePattern ) {
            pattern = Pattern.compile( fileNamePattern );
        }

        @Override
        public boolean accept( File pathname ) {
            return pattern.matcher( pathname.getName() ).matches();
        }

    }


    /**
     * Filter, der den Dateinamen (ohne Pfad) gegen ein Wildcard-Muster prüft.
     */
    public static class WildcardFilter extends RegexFilter {

        public WildcardFilter( String fileNamePattern ) {

            super( RegexUtils.wildCard2Regex( fileNamePattern ) );
        }
    }


    /** Stellt fest, ob ein Verzeichnis dir vorhanden ist und weder Dateien
        noch Unterverzeichnisse enthält. */
    public static boolean isEmptyDir( File dir ) {

        if( dir.exists() && dir.isDirectory() ) {
            final File[] subs = dir.listFiles();
            // listFiles can return null for an unreadable directory.
            for( int i = 0; i < subs.length; i++ ) {
                if( subs[ i ].isFile() ) {
                    return false;
                }
                else
                if( subs[ i ].isDirectory() && !subs[ i ].equals( dir ) && !subs[ i ].equals( dir.getParentFile() ) ) {
                    return false;
                }
            }
            return true;
        }
        else {
            return false;
        }
    }


    public static File createTempDir( String prefix, String suffix ) throws IOException {
        // Creating a temp file reserves a unique name. It is then deleted and recreated as a
        // directory with the same name. Between these steps another process could claim the name,
        // and the mkdirs result is not checked.
        File tmpFile = File.createTempFile( prefix, suffix );
        File tmpDir = new File( tmpFile.getParentFile(), tmpFile.getName() );
        tmpFile.delete();
        tmpDir.mkdirs();
        return tmpDir;
    }

    public static File createTempDir( File baseDir, String prefix, String suffix ) throws IOException {
        File tmpFile = File.createTempFile( prefix, suffix, baseDir );
        File tmpDir = new File( tmpFile.getParentFile(), tmpFile.getName() );
        tmpFile.delete();
        tmpDir.mkdirs();
        return tmpDir;
    }

    public static void deleteAll( File dir ) {

        if( dir.isDirectory() ) {
            // Only plain files directly inside dir are deleted; subdirectories and dir itself are
            // kept.
            final File[] files = dir.listFiles();
            for( int i = 0; i < files.length; i++ ) {
                final File file = files[ i ];
                if( file.isFile() ) {
                    file.delete();
                }
            }
        }
    }


    public static void copyAll( File source, File target ) throws IOException {

        // Does nothing unless both are existing directories. Subdirectories are not copied: copy
        // opens them as files and throws.
        if( source.isDirectory() && target.isDirectory() ) {
            final File[] files = source.listFiles();
            for( int i = 0; i < files.length; i++ ) {
                copy( files[ i ], new File( target, files[ i ].getName() ) );
            }
        }
    }


    public static File getRelativePath( File file, File base ) {

        final StringBuffer result = new StringBuffer();
        String sep = "";
        // Walks up from file, prepending each name, until it reaches base. If base is never found,
        // file is returned unchanged. For example, /a/b/c with base /a gives "b/c". Equality uses
        // File.equals, so the paths must have matching form.
        for( File parent = file; parent != null; parent = parent.getParentFile() ) {
            // file equal to base yields new File(""), an empty path.
            if( parent.equals( base ) ) return new File( result.toString() );

            result.insert( 0, sep );
            result.insert( 0, parent.getName() );
            sep = "/";
        }

        return file;
    }


    public static void setText( File file, String text ) throws IOException {
        setText( file, text, false );
    }

    public static void addText( File file, String text ) throws IOException {
        setText( file, text, true );
    }

    public static void setText( File file, String text, boolean append ) throws IOException {
        // FileWriter uses the platform default charset.
        PrintWriter out = new PrintWriter( new FileWriter( file, append ) );
        out.print( text );
        out.close();
    }

    public static void setText( OutputStream file, String text ) throws IOException {
        PrintWriter out = new PrintWriter( new OutputStreamWriter( file ) );
        out.print( text );
        out.close();
    }

    public static String getText( File file ) throws FileNotFoundException, IOException {
        return readFile( file ).toString();
    }

    public static String getText( InputStream file ) throws IOException {

        // Joined with "\n"; line endings are normalised as in readFile.
        StringList result = new StringList( "\n" );
        BufferedReader in = new BufferedReader( new InputStreamReader( file ) );
        for( String line = in.readLine(); line != null; line = in.readLine() ) result.add( line );
        in.close();
        return result.toString();
    }


    public static String formatFileSize( final long bytes ) {

        String size = null;

        // Units are powers of 1024. For example, 1572864 bytes gives "1.5 MB".
        if( bytes > 1073741824L ) {
            size = Value.round( ((double)bytes) / 1073741824., 1 ) + " GB";
        }
        else if( bytes > 1048576L ) {
            size = Value.round( ((double)bytes) / 1048576., 1 ) + " MB";
        }
        else if( bytes > 1014L ) {
            size = Value.round( ((double)bytes) / 1024., 1 ) + " kB";
        }
        else {
            size = "" +bytes;
        }

        return size;
    }


    public static boolean isBelow( String basePath, String path ) throws IOException {
        return isBelow( new File( basePath ), new File( path ) );
    }


    public static boolean isBelow( File basePath, File path ) throws IOException {

        // Both paths are canonicalised, so ".." segments and symlinks are resolved before
        // comparing. A path counts as below itself.
        basePath = basePath.getCanonicalFile();
        path = path.getCanonicalFile();

        if( basePath.equals( path ) ) return true;
        else {

            final File parent = path.getParentFile();
            if( parent == null ) return false;
            else {
                return isBelow( basePath, parent );
            }
        }
    }


    /** Liest den gesamten Inhalt eines Streams */
    public static StringBuffer readFile(InputStream in) throws FileNotFoundException, IOException {
        return readFile( new InputStreamReader( in ) );
    }


    public static String getUrlBase( Application application ) {
        return getUrlBase( application, false );
    }

    public static String getUrlBase( Application application, boolean appendFile ) {
        SystemConfig systemConfig = application.getComponentOfType( SystemConfig.class );
        String urlBase = systemConfig.getApplicationURL();
        if( application instanceof WebBasedApplication ) {
            WebBasedApplication webApp = (WebBasedApplication)application;
            // For a web application the servlet URL replaces the configured application URL.
            urlBase = webApp.getServletURL();
        }
        // "File" is appended without a separator.
        if( appendFile ) urlBase += "File";
        return urlBase;
    }


    public static void createLink( File original, File link, boolean symbolicLink ) throws IOException, InterruptedException {

        if( OsUtils.UNIXLIKE ) {
            List<String> command = new ArrayList<String>();
            command.add( "ln" );
            if( symbolicLink ) command.add( "-s" );
            command.add( original.getAbsolutePath() );
            command.add( link.getAbsolutePath() );
            Process process = Runtime.getRuntime().exec( command.toArray( new String[ command.size() ] ) );
            // A non-zero exit code is reported as an IOException. Output is not drained.
            int exitCode = process.waitFor();
            process.destroy();
            if( exitCode != 0 ) throw new IOException( "ln failed with exit code " + exitCode );
        }
        else if( OsUtils.WINDOWS ) {
            // Empty switches are left out. mklink is a cmd built-in rather than an executable, so
            // it is run through cmd /c.
            String slashD = original.isDirectory() ? "/D" : "";
            String slashH = symbolicLink ? "" : "/H";
            // mklink [[/D] | [/H] | [/J]] Link Target
            List<String> command = new ArrayList<String>();
            command.add( "cmd" );
            command.add( "/c" );
            command.add( "mklink" );
            if( slashD.length() > 0 ) command.add( slashD );
            if( slashH.length() > 0 ) command.add( slashH );
            command.add( link.getAbsolutePath() );
            command.add( original.getAbsolutePath() );
            Process process = Runtime.getRuntime().exec( command.toArray( new String[ command.size() ] ) );
            process.waitFor();
            process.destroy();
        }
        else {
            throw new RuntimeException( "Unsupported platform." );
        }
    }


    public static void copyResourceToFile( Class<?> base, String resource, File file ) throws IOException {
        OutputStream out = new FileOutputStream( file );
        // A missing resource gives null, which pipe dereferences.
        InputStream in = base.getResourceAsStream( resource );
        try {
            pipe( in, out );
        }
        finally {
            J.close( in );
            out.close();
        }
    }


    private static class Copier extends org.apache.tools.ant.taskdefs.Copy {

        public Copier() {
            project = new org.apache.tools.ant.Project();
            project.init();
            taskType = "copy";
            taskName = "copy";
            target = new org.apache.tools.ant.Target();
        }
    }


    public static void copyRecursive( File sourceDir, String antFilePattern, File targetDir ) {

        Copier copy = new Copier();
        copy.setTodir( targetDir );
        org.apache.tools.ant.types.FileSet fileset = new org.apache.tools.ant.types.FileSet();
        fileset.setDir( sourceDir );
        org.apache.tools.ant.types.selectors.FilenameSelector selector = new org.apache.tools.ant.types.selectors.FilenameSelector();
        selector.setName( antFilePattern == null ? "**/*" : antFilePattern );
        fileset.addFilename( selector );
        copy.addFileset( fileset );
        copy.execute();
    }
}
