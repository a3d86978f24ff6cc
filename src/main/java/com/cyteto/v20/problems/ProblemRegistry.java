package com.cyteto.v20.problems;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the problems of the running server by dotted path, e.g. "bsm.importing.bsh". A path also
 * covers the paths below it.
 */
public class ProblemRegistry {

    static final String SEPARATOR = ".";

    private static final ProblemRegistry instance = new ProblemRegistry();

    /** path, then name */
    private Map<String, Map<String, Problem>> problems = new LinkedHashMap<>();


    public static ProblemRegistry getInstance() {
        return instance;
    }


    /**
     * A problem with the same path and name replaces the earlier one.
     */
    public synchronized void addProblem( String path, String name, String message, Throwable cause ) {
        problems.computeIfAbsent( path, p -> new LinkedHashMap<>() ).put( name, new Problem( path, name, message, cause ) );
    }


    /**
     * Removes the problems of the path and of all paths below it.
     */
    public synchronized void clearProblems( String path ) {
        problems.keySet().removeIf( p -> covers( path, p, true ) );
    }


    /**
     * The problems of the path, with those of the paths below it when withSubPaths is set.
     */
    public synchronized Set<Problem> getProblems( String path, boolean withSubPaths ) {
        Set<Problem> result = new LinkedHashSet<>();
        for ( Map.Entry<String, Map<String, Problem>> entry : problems.entrySet() ) {
            if ( covers( path, entry.getKey(), withSubPaths ) ) {
                result.addAll( entry.getValue().values() );
            }
        }
        return result;
    }


    private static boolean covers( String path, String other, boolean withSubPaths ) {
        return other.equals( path ) || ( withSubPaths && other.startsWith( path + SEPARATOR ) );
    }

}
