package com.cyteto.bsmcommons.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable path made of the elements between slashes; empty elements are dropped.
 */
public class FilePath {

    private final List<String> elements;


    private FilePath( List<String> elements ) {
        this.elements = elements;
    }


    public static FilePath parse( String path ) {
        List<String> elements = new ArrayList<String>();
        for( String element : Arrays.asList( path.split( "/" ) ) ) {
            if( element.length() > 0 )
                elements.add( element );
        }
        return new FilePath( elements );
    }


    /**
     * Returns "" past the last element.
     */
    public String getElement( int index ) {
        return index < elements.size() ? elements.get( index ) : "";
    }


    public FilePath removeFirst() {
        return new FilePath( elements.isEmpty() ? elements : elements.subList( 1, elements.size() ) );
    }


    /**
     * True for the path without elements.
     */
    public boolean isBase() {
        return elements.isEmpty();
    }


    @Override
    public String toString() {
        return String.join( "/", elements );
    }

}
