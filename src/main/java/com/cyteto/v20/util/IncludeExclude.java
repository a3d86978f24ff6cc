/*
 * Decides whether a compound key passes, given a set of include patterns and a set of exclude
 * patterns. Patterns are compared element by element, with the ANY marker or a missing trailing
 * pattern element matching anything. evaluate combines the two sets filled through include and
 * exclude.
 */
package com.cyteto.v20.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Include/exclude lists of compound key patterns.
 */
public class IncludeExclude {

	// =========================================================================

    public static final Object ANY = new Object() {
        // Gives the wildcard a readable name in printed keys; match recognizes ANY by identity,
        // not by this text.
        @Override
        public String toString() {
            return "ANY";
        } // toString
    };

	// =========================================================================

    private Set<SimpleCompoundKey> includes = new HashSet<SimpleCompoundKey>();

    private Set<SimpleCompoundKey> excludes = new HashSet<SimpleCompoundKey>();

	// =========================================================================

    public IncludeExclude() {
    } // IncludeExclude

	// =========================================================================

    public void include( SimpleCompoundKey key ) {
        add( true, key );
    } // include

	// =========================================================================

    public void exclude( SimpleCompoundKey key ) {
        add( false, key );
    } // exclude

	// =========================================================================

    private void add( boolean include, SimpleCompoundKey key ) {
        if ( include ) {
            includes.add( key );
        } else {
            excludes.add( key );
        }
    } // add

	// =========================================================================

    public boolean evaluate( SimpleCompoundKey key ) {

        // If any exclude exists, the key starts as accepted and the includes are not consulted;
        // only with no excludes must an include match. So with both sets empty every key is
        // rejected, and with only excludes every key not excluded passes.
        boolean result = excludes.size() > 0;

        if ( !result ) {

            for (SimpleCompoundKey includeKey : includes) {
                if (match(includeKey, key)) {
                    // matches at least one include
                    result = true;
                    break;
                }
            }


        }

        if ( result ) {

            for (SimpleCompoundKey excludeKey : excludes) {
                if (match(excludeKey, key)) {
                    // matches at least one exclude
                    result = false;
                    break;
                }
            }

        }

        return result;

    } // evaluate

	// =========================================================================

    private boolean match( SimpleCompoundKey pattern, SimpleCompoundKey sample ) {

        boolean result = true;

        // The loop covers sample positions only: pattern elements past the sample's end are
        // ignored and missing ones count as ANY. E.g. pattern [a] matches [a, x], pattern [a, ANY,
        // c] matches [a, y, c] but not [a, y, d], and an empty sample matches every pattern.
        for ( int i = 0; i < sample.size(); ++i ) {

            Object patternKey = ANY;

            if ( i < pattern.size() ) {
                patternKey = pattern.get( i );
            }

            // ANY is tested by reference, so only this very object acts as a wildcard.
            if ( patternKey != ANY && !patternKey.equals( sample.get( i ) ) ) {
                result = false;
                break;
            }

        } // for i

        return result;

    } // match

	// =========================================================================

} // IncludeExclude
