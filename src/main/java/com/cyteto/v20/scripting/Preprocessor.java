/*
 * Feeds script source one line at a time while honoring directive lines that start with "//#".
 * When a target is given, lines are skipped until a matching "//#target" line. "//#if" and
 * "//#ifnot" hide lines until the next "//#endif", depending on names added by "//#define" and
 * removed by "//#undef". "//#exit" ends the input. Visible directive lines are returned like any
 * other line.
 */
package com.cyteto.v20.scripting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

public class Preprocessor {

    private BufferedReader in;
    private HashSet        defines;
    private String         target;
    private boolean        targetReached;
    private boolean hide = false;



    public Preprocessor( InputStream in ) {
        this.in = new BufferedReader( new InputStreamReader( in ) );
        defines = new HashSet();
        targetReached = true;
    }



    public Preprocessor( InputStream in, String target ) {
        this( in );
        this.target = target;
        // Without a target every line from the start is readable.
        targetReached = target == null;
    }



    public void define( String define ) {
        defines.add( define );
    }



    public void undef( String define ) {
        defines.remove( define );
    }



    public String next() throws IOException {
        String line = null;
        do {
            line = in.readLine();

            if( line == null )
                return null;
            
            if( line.trim().startsWith( "//#" ) ) {
                String code = line.trim().substring( 3 );
                String param = null;
                // Directive names are case-insensitive: "//#if DEBUG" gives code "IF" and param
                // "DEBUG".
                if( code.indexOf( " " ) != -1 ) {
                    param = code.substring( code.indexOf( " " ) ).trim();
                    code = code.substring( 0, code.indexOf( " " ) );
                }
                code = code.toUpperCase();

                if(    code.equals( "TARGET" )
                    && param != null
                    && target != null ) {
                    
                    if( target.equals( param ) ) {
                        targetReached = true;
                    }
                } else if( code.equals( "EXIT" ) ) {
                	// Before the target is reached an exit line is skipped, so with target "b" the
                	// lines "//#target a", "x", "//#exit", "//#target b", "y" yield "//#target b"
                	// and "y".
                	if( target == null || targetReached ) {
                		return null;
                	}
                } else if( code.equals( "IF" ) && param != null ) {
                    if( ! defines.contains( param ) ) {
                        hide = true;
                    }
                    else {
                        hide = false;
                    }
                }
                else if( code.equals( "IFNOT" ) && param != null ) {
                    if( defines.contains( param ) ) {
                        hide = true;
                    }
                    else {
                        hide = false;
                    }
                }
                else if( code.equals( "ENDIF" ) ) {
                    hide = false;
                }
                else if( code.equals( "DEFINE" ) && param != null ) {
                    define( param );
                }
                else if( code.equals( "UNDEF" ) && param != null ) {
                    undef( param );
                }
            }
        }
        while( hide || ( ! targetReached ) );

        return line;
    }

}
