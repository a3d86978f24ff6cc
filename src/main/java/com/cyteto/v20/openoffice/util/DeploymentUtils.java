/*
 * Locates an office installation on disk and checks that a pooled office connection can create and
 * save a text document. findOOExecutableDir tries the openoffice.home system property first and
 * then fixed guesses for each OS, vetting each candidate with the recursive testOpenOffice check.
 * findOOExecutableFile builds on that result to return the executable itself. testConnection logs
 * the path it found, connects a pooled connection, and writes a short text into a new document. It
 * stores that document to a temp file and, in its finally block, releases the document, desktop
 * and connection.
 */
package com.cyteto.v20.openoffice.util;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOException;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.os.OsUtils;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeploymentUtils {

    /**
     * Name of the folder that holds the executable: MacOS inside a macOS app bundle, program
     * elsewhere. testOpenOffice matches directory names against it.
     */
    private static final String PROGRAM = OsUtils.MAC ? "MacOS" : "program";

    /**
     * Only Windows adds the .exe suffix.
     */
    private static final String EXECUTABLE = OsUtils.WINDOWS ? "soffice.exe" : "soffice";

    /**
     * Returns the OpenOffice directory. The following strategy is used to find it:
     * <ul>
     * <li>Try the system property 'openoffice.home'
     * <li>Try some guesses for common OpenOffice locations on the current platform
     * </ul>
     *
     * @return the directory where the OpenOffice executable file was found, or
     *         null, if the directory could not be found
     */
    public static File findOOExecutableDir() {

        // The property may point at the install root or at its program folder, because
        // testOpenOffice descends one level when needed. If that check fails, the search falls
        // back to the guesses.
        String openOfficeHomeVar = System.getProperty( "openoffice.home" );
        if( openOfficeHomeVar != null ) {

            File openOfficeHome = testOpenOffice( new File( openOfficeHomeVar ) );
            if( openOfficeHome != null ) {
                return openOfficeHome;
            }

        }

        List<File> dirs = new ArrayList<File>();

        if( OsUtils.WINDOWS ) {

            dirs.add( new File( "C:/Programme/OpenOffice.org 2.0" ) );
            dirs.add( new File( "C:/Program Files/OpenOffice.org 2.0" ) );

        } else if( OsUtils.MAC ) {

            dirs.add( new File( "/Applications/LibreOffice.app/Contents/" ) );

        } else {

            dirs.add( new File( "/usr/lib/openoffice" ) );
            dirs.add( new File( "/opt/openoffice.org2.2" ) );

        }

        // Guesses are tried in list order and the first one that passes wins; the result is null
        // when none does.
        for( File dir : dirs ) {

            File programDir = testOpenOffice( dir );
            if( programDir != null ) {
                return programDir;
            }

        }

        return null;

    }


    private static File testOpenOffice( File dir ) {

        // A directory already named like PROGRAM counts only if the executable sits directly in it
        // as a regular file.
        if( dir.getName().equals( PROGRAM ) ) {

            File executableFile = new File( dir, EXECUTABLE );
            if( executableFile.exists() && executableFile.isFile() ) {

                return dir;

            }

        }

        // Otherwise a PROGRAM child is looked for and tested. For example, /usr/lib/openoffice
        // leads to /usr/lib/openoffice/program, which passes if it holds soffice.
        File programDir = new File( dir, PROGRAM );
        if( programDir.exists() && programDir.isDirectory() ) {
            return testOpenOffice( programDir );

        } else {
            return null;
        }

    }


    public static File findOOExecutableFile() {

        File dir = findOOExecutableDir();
        if( dir != null ) {

            if( ! dir.getName().equals( PROGRAM ) ) {
                dir = new File( dir, PROGRAM );
            }

            // The executable is checked again, and null is returned unless it exists as a regular
            // file.
            File executableFile = new File( dir, EXECUTABLE );
            if( executableFile.exists() && executableFile.isFile() ) {
                return executableFile;
            } else {
                return null;
            }

        } else {
            return null;
        }

    }


    /**
     * messages receives the found path and the save URL as progress lines; any exception
     * propagates after the finally block has cleaned up.
     */
    public static void testConnection( StringList messages )
            throws OOException, IOException, com.sun.star.io.IOException,
            TimeoutException, InterruptedException {

        File ooPath = DeploymentUtils.findOOExecutableDir();
        messages.add( "ooPath found: " + ooPath );

        OOConnectionPool ooConnectionPool = OOConnectionPool.getInstance();

        OOConnection connection = null;
        XDesktop xDesktop = null;
        XTextDocument xTextDocument = null;

        try {

            // The connection comes from the shared pool and must go back to it through release in
            // the finally block.
            connection = ooConnectionPool.fetch();

            connection.connect();

                // Temp file named testOOConnection- plus a generated part and .odt, deleted when
                // the JVM exits.
                File file = File.createTempFile( "testOOConnection-", ".odt" );
                file.deleteOnExit();

                xDesktop = connection.getDesktop();

                XComponent xComponent = connection.newTextDocument( xDesktop );

                xTextDocument = connection.getTextDocument( xComponent );

                XText xText = xTextDocument.getText();
                XTextCursor curText = xText.createTextCursor();
                // The cursor is moved to the end without extending a selection, so the string is
                // appended after any existing text.
                curText.gotoEnd( false );
                xText.insertString( curText, " text0" + file.getName(), false );

                messages.add( "save: " + file.toURI().toURL().toString() );

                PropertyValue[] lProperties = new PropertyValue[ 1 ];
                lProperties[ 0 ] = new PropertyValue();
                lProperties[ 0 ].Name = "FilterName";
                lProperties[ 0 ].Value = "";

                // The document's storing interface writes it to the temp file's file: URL, the
                // same string logged above.
                XStorable storable = UnoRuntime.queryInterface(
                        XStorable.class, xTextDocument );

                storable.storeToURL( file.toURI().toURL().toString(), lProperties );

        } finally {

            // Each resource is null-checked because an exception may occur before it was assigned;
            // the document is disposed before the desktop is asked to terminate.
            if( xTextDocument != null) xTextDocument.dispose();
            if( xDesktop != null ) xDesktop.terminate();

            // The connection is disconnected before it is handed back to the pool.
            if( connection != null ) {
                connection.disconnect();
                ooConnectionPool.release( connection );
            }

        }


    }


}
