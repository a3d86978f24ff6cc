/*
 * Holds command-line style tokens of the form name or name=value twice over. The list keeps every
 * raw token in order, and the map holds each name's value from its last occurrence, with null for
 * a bare name. Positional methods read the list, while has and getValue(String) read the map. With
 * repeated names the two can disagree: in "a=1 a=2", getValue(0) is "1" but getValue("a") is "2".
 */
package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.lang.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helps parsing command line.
 */
public class Parameters implements Nullable {

    private List<String>         parameters;
    private Map<String, String>  values;
    private boolean              caseSensitive;

    public Parameters( String input ) {
        this( input, true );
    }

    public Parameters( String input, boolean caseSensitive ) {
        Collection<String> tokens = CollectionUtils.add( new ArrayList(), new ParameterParser( input ) );
        // This is assigned before consolidate because consolidate reads it while building the map.
        this.caseSensitive = caseSensitive;
        consolidate( tokens );
    }

    public Parameters( String[] tokens ) {
        // caseSensitive keeps its default of false here, so names are lower-cased and matched
        // without regard to case.
        consolidate( Arrays.asList( tokens ) );
    }

    private void consolidate( Collection<String> tokens ) {
        parameters = new ArrayList<String>();
        values     = new HashMap<String, String>();

        for ( String token : tokens ) {
            String name  = nameOf ( token );
            String value = valueOf( token );

            if ( ! caseSensitive ) {
                name = name.toLowerCase();
            }

            parameters.add( token );
            values    .put( name, value );
        }
    }

    /**
     * The map entry goes entirely, but only the first matching token leaves the list. An absent
     * name gives getIndex -1, which List.remove(int) rejects with IndexOutOfBoundsException.
     */
    public void remove( String name ) {
        values    .remove( caseSensitive ? name : name.toLowerCase() );
        parameters.remove( getIndex( name ) );
    }

    public void remove( int i ) {
        String name = getName( i );
        values    .remove( caseSensitive ? name : name.toLowerCase() );
        parameters.remove( i );
    }

    /**
     * Names are lower-cased in the value map with case-insensitive parsing, so has() and
     * getValue() find a name stored by set() whatever its case.
     */
    public void set( String name, String value ) {
        // Appends rather than replaces, so an earlier token with the same name stays in the list,
        // and getIndex and getNext still find that first one.
        parameters.add( name + "=" + value );
        values    .put( caseSensitive ? name : name.toLowerCase(), value );
    }

    public void set( String name ) {
        parameters.add( name );
        values    .put( caseSensitive ? name : name.toLowerCase(), null );
    }

    public int size() {
        return parameters.size();
    }

    public String get( int i ) {
        return parameters.get( i );
    }

    public String getName( int i ) {
        return nameOf( get( i ) );
    }

    public String getValue( int i ) {
        return valueOf( get( i ) );
    }

    public boolean has( String name ) {
        if ( ! caseSensitive ) {
            name = name.toLowerCase();
        }
        return values.containsKey( name );
    }

    public String getValue( String name ) {
        if ( ! caseSensitive ) {
            name = name.toLowerCase();
        }
        return values.get( name );
    }

    public int getIntValue( String name ) {
        return Value.toInt( getValue( name ) );
    }

    public boolean getBooleanValue( String name ) {
        return Value.toBoolean( getValue( name ) );
    }

    /**
     * Returns the raw token after the first token with this name, so for "-o out.txt",
     * getNext("-o") is "out.txt". It returns null when the name is absent or its token is last.
     */
    public String getNext( String name ) {
        if ( ! has( name ) ) {
            return null;
        }

        int i = getIndex( name ) + 1;
        if ( i >= size() ) {
            return null;
        }

        return get( i );
    }

    /**
     * Splits at the first '='. So "a=b=c" has name "a" and value "b=c", "a=" has value "", and
     * "=x" has name "".
     */
    public static String nameOf( String parameter ) {
        int sep = parameter.indexOf( '=' );

        if ( sep == -1 ) {
            return parameter;
        }

        return parameter.substring( 0, sep );
    }

    public static String valueOf( String parameter ) {
        int sep = parameter.indexOf( '=' );

        if ( sep == -1 ) {
            return null;
        }

        return parameter.substring( sep + 1 );
    }

    public int getIndex( String name ) {
        if ( ! caseSensitive ) {
            name = name.toLowerCase();
        }

        for ( int i = 0; i < size(); i++ ) {
            String paramName = getName( i );
            if ( ! caseSensitive ) {
                paramName = paramName.toLowerCase();
            }
            if ( paramName.equals( name ) ) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public String toString() {
        // Quotes removed by the parser are not restored, so a token read from "\"a b\"" comes back
        // as a b, which would parse again as two tokens.
        StringBuffer result = new StringBuffer();
        for ( int i = 0; i < parameters.size(); i++ ) {
            if ( i > 0 ) {
                result.append( " " );
            }
            result.append( parameters.get( i ) );
        }

        return result.toString();
    }

    public String debug() {
        return parameters.toString();
    }

    /**
     * Searches the map's keys, so each name appears once, and in lower case when the instance is
     * case-insensitive.
     */
    public Collection<String> getNamesStartingWith( String prefix ) {
        return CollectionUtils.getEntriesStartingWith( values.keySet(), prefix );
    }

    public Collection<String> getNamesRegex( String regex ) {
        return CollectionUtils.getEntriesMatching( values.keySet(), regex );
    }

    @Override
    public boolean isNull() {
        return parameters.isEmpty();
    }
}
