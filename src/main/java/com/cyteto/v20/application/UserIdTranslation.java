/*
 * Loads a file of "system-login = app-login" lines into two hashtables, one for each direction,
 * and translates user ids with them. Blank lines and lines starting with # are skipped. A line
 * without "=" stops reading, and that error, like any I/O error, is only printed to stderr,
 * keeping the entries read so far. A "*" key acts as a fallback for unknown names; with no tables
 * or no match, the name comes back unchanged.
 */
package com.cyteto.v20.application;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;

public class UserIdTranslation {

    protected Hashtable translationOs2App;
    protected Hashtable translationApp2Os;

    public UserIdTranslation ( String translationFile ) {

        // if no translation file specified: do not translate

        if ( translationFile == null || translationFile.equals( "" ) ) {
            // With a null or empty file name, both tables stay null and both translate methods
            // return their input.
            return;
        }

        // read the file

        try {

            BufferedReader in = new BufferedReader (
                new FileReader ( translationFile ) );

            try {

            for ( String line = in.readLine(); line != null; line = in.readLine() ) {
                line = line.trim();
                // comments begin with a #
                if ( line.startsWith( "#" ) || line.length() == 0 ) {
                    continue;
                }
                if ( line.indexOf( "=" ) > - 1 ) {
                    // The tables are created only on the first valid entry, so a file holding only
                    // comments leaves them null.
                    if ( translationOs2App == null ) {
                        translationOs2App = new Hashtable();
                    }
                    if ( translationApp2Os == null ) {
                        translationApp2Os = new Hashtable();
                    }
                    // The split is at the first "=": "os1 = a=b" maps os1 to "a=b".
                    String sys = line.substring (
                        0,
                        line.indexOf( "=" ) ).trim ();
                    String app = line.substring (
                        line.indexOf( "=" ) + 1 ).trim ();
                    // Later lines overwrite earlier ones. After "os1 = x" and "os2 = x", the
                    // reverse table maps x to os2 while both forward entries remain.
                    translationOs2App.put ( sys, app );
                    translationApp2Os.put ( app, sys );
                } else {
                    // Thrown only to leave the loop. The finally block closes the reader and the
                    // catch below turns the exception into a stderr message.
                    throw new NullPointerException (
                        "Syntax error in user id translation file: "
                        + translationFile + ".\n"
                        + "Line: " + line
                        + " does not contain"
                        + " valid entry: <system-login> = <app-login>" );
                }
            }

            } finally {
                in.close ();
            }

        } catch ( Exception ex ) {
            System.err.println( "UserIdTranslation: " + ex.toString() );
            System.err.println( "Continuing..." );
        }

    }


    public String translateOs2App ( String sys ) {

        if ( translationOs2App == null ) {
            return sys;
        }

        String app = ( String ) translationOs2App.get ( sys );

        if ( app == null ) {
            // The fallback comes from a line whose system side is "*", such as "* = guest", which
            // sends every unknown system login to guest.
            String defaultName = ( String ) translationOs2App.get ( "*" );
            if ( defaultName == null ) {
                return sys;
            }
            app = defaultName;
        }

        return app;
    }


    public String translateApp2Os ( String app ) {

        if ( translationApp2Os == null ) {
            return app;
        }

        String sys = ( String ) translationApp2Os.get ( app );

        if ( sys == null ) {
            // Here the fallback needs a line whose app side is "*", because the reverse table is
            // keyed by the app value.
            String defaultName = ( String ) translationApp2Os.get ( "*" );
            if ( defaultName == null ) {
                return app;
            }
            sys = defaultName;
        }

        return sys;
    }

}
