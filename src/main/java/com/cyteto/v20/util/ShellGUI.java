/*
 * Draws a text console interface on standard output and reads answers line by line from standard
 * input. Every screen is built from rule and frameLine, which together make boxes cols characters
 * wide. A rule is a plus, cols-2 dashes and a plus. A framed line is a bar and a space, text
 * fitted to cols-4 by align, then a space and a bar. message and menu print the title block first,
 * then their own frame, and then wait on readLine.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * This class provides a simple shell GUI
 */

public class ShellGUI
{
    public static final byte ALIGN_LEFT = 0;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_RIGHT = 2;

    protected PrintStream out = System.out;
    protected BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
    protected String screentitle;

    protected int cols;


    public ShellGUI( final String screentitle, final int cols )
    {
        this.screentitle = screentitle;
        this.cols = cols;
    }


    public void message( final String message )
    {
        title();
        // StringTokenizer skips empty lines, so the padding lines are a single space to keep them
        // as blank rows inside the frame.
        frame( " \n" + message + "\n " );
        waitForKey();
    }


    public int menu( final String title, String options )
    {
        // Semicolons separate options; StringTokenizer drops empty entries such as the middle of
        // "a;;b", which shifts the numbering of later options.
        final StringTokenizer lines = new StringTokenizer( options, ";" );
        final String optionsArray[] = new String[ lines.countTokens() ];
        int i = 0;
        while( lines.hasMoreTokens() )
            optionsArray[ i++ ] = lines.nextToken();
        return menu( title, optionsArray );
    }


    /**
     * Lists options numbered from 1 and returns the chosen number. It returns 0 when the number is
     * negative or beyond the list, and -1 when readLine gives null.
     */
    public int menu( final String title, final String[] options )
    {
        title();
        rule();
        frameLine( "" );
        frameLine( title );
        frameLine( "" );
        for( int i = 0; i < options.length; i++ ) {
            frameLine( ( i + 1 ) + " ... " + options[ i ] );
        }
        frameLine( "" );
        frameLine( "[ENTER] to cancel" );
        frameLine( "" );
        frameLine( "" );
        frameLine( "Select option number and press [ENTER]" );
        frameLine( "" );
        rule();
        final String input = readLine();

        if(input==null) { // NULL means safe exit
            return -1;
        }
        
        int option = new Value( input.trim() ).intValue();
        
        if( option < 0 ) {
            option = 0;
        }
        if( option > options.length ) {
            option = 0;
        }

        return option;
    }


    /**
     * Returns null at end of input, and also after printing the exception on a read failure; menu
     * turns both into -1.
     */
    protected String readLine()
    {
        try {
            return in.readLine();
        }
        catch( IOException ex ) {
            System.err.println( ex );
        }
        return null;
    }


    protected void title()
    {
        out.println( "\n\n\n\n\n\n\n" );
        // Centered header holding a blank row, the screen title, the current date-time string and
        // another blank row.
        frame( " \n" + screentitle + "\n" + new DateTime().getDateTimeString() + "\n ", ALIGN_CENTER );
    }


    protected void waitForKey()
    {
        frame( "Press [ENTER] continue" );
        readLine();
    }


    protected void rule()
    {
        out.print( "+" );
        for( int i = 0; i < cols - 2; i++ )
            out.print( "-" );
        out.print( "+" );
        out.println( "" );
    }


    protected void frame( final String text )
    {
        frame( text, ALIGN_LEFT );
    }


    protected void frame( final String text, final byte align )
    {
        rule();

        final StringTokenizer lines = new StringTokenizer( text, "\n" );
        while( lines.hasMoreTokens() ) {
            final String line = lines.nextToken();
            frameLine( line, align );
        }

        rule();
    }


    protected void frameLine( final String line )
    {
        frameLine( line, ALIGN_LEFT );
    }


    protected void frameLine( final String line, final byte align )
    {
        out.println( "| " + align( line, align, cols - 4 ) + " |" );
    }


    /**
     * Fits line into exactly cols characters when cols is at least 3. Longer text is cut to cols-3
     * characters plus three dots, and shorter text is padded on the side given by align. Centering
     * puts half the spare space on the left and one more on the right, then cuts to cols. Example:
     * cols 10 and "abcd" give 3 spaces, abcd and 4 spaces, which is 11 characters trimmed to 10.
     */
    protected String align( String line, final byte align, final int cols )
    {
        if( line.length() > cols ) {
            line = line.substring( 0, Math.max( 0, cols - 3 ) ) + "...";
        }
        int space = cols - line.length();
        if( align == ALIGN_LEFT ) {
            line = line + space( space );
        } else if( align == ALIGN_RIGHT ) {
            line = space( space ) + line;
        } else {
            space /= 2;
            line = space( space ) + line + space( space + 1 );
            line = line.substring( 0, cols );
        }
        return line;
    }


    protected String space( final int length )
    {
        String space = "";
        for( int i = 0; i < length; i++ ) {
            space += " ";
        }
        return space;
    }

}
