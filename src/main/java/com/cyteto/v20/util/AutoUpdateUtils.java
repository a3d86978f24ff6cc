/*
 * Edits a semicolon-separated menu file in place: each method reads the whole file line by line,
 * collects the new text in a StringList joined by newlines, and then overwrites the file with it.
 * A line's name is its second ';' field, compared through StringUtils.equal, and lines with fewer
 * than two fields never match by name.
 */
package com.cyteto.v20.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 *  A collection of file manipulation utilities. */
public class AutoUpdateUtils {
    

    /**
     * Default menu insertion. Inserts a line before a specified one. */
    public static void defaultMenuInsertLineBefore( File file, String insertBeforeName, String newName, String newLine ) throws IOException {
        BufferedReader in = new BufferedReader( new FileReader( file ) );
        String line = in.readLine();
        // This first pass only checks whether a line already carries newName, so a repeated call
        // inserts nothing twice; reading stops at the first match.
        boolean newEntryExists = false;
        while( line != null ) {
            StringTokenizer tokens = new StringTokenizer( line, ";" );
            if( tokens.countTokens() > 1 ) {
                String type = tokens.nextToken();
                String currentName = tokens.nextToken();
                if( StringUtils.equal( currentName, newName, true, true, false ) ) {
                    newEntryExists = true;
                    break;
                }
            }
            line = in.readLine();
        }
        in.close();
        
        if( !newEntryExists ) {
            StringList result = new StringList( "\n" );
            in = new BufferedReader( new FileReader( file ) );
            line = in.readLine();
            while( line != null ) {
                // This is a plain substring test on the whole line, not on the name field, so
                // newLine goes before every line that contains insertBeforeName.
                if( line.indexOf( insertBeforeName ) != -1 ) {
                    result.add( newLine );
                }
                result.add( line );
                line = in.readLine();
            }
            in.close();
            PrintWriter out = new PrintWriter( new FileWriter( file ) );
            out.println( result.toString() );
            out.close();
        }
    }
    
    
    /**
     * Default menu line replacement. */
    public static void defaultMenuReplaceLine( File file, String name, String newLine ) throws IOException {
        StringList result = new StringList( "\n" );
        BufferedReader in = new BufferedReader( new FileReader( file ) );
        String line = in.readLine();
        while( line != null ) {
            StringTokenizer tokens = new StringTokenizer( line, ";" );
            if( tokens.countTokens() > 1 ) {
                String type = tokens.nextToken();
                String currentName = tokens.nextToken();
                // Every line whose name matches is replaced, not only the first one; all other
                // lines are copied as read.
                if( StringUtils.equal( currentName, name, true, true, false ) ) {
                    result.add( newLine );
                } else {
                    result.add( line );
                }
            } else {
                result.add( line );
            }
            line = in.readLine();
        }
        in.close();
        PrintWriter out = new PrintWriter( new FileWriter( file ) );
        out.println( result.toString() );
        out.close();
    }


} // end of class
