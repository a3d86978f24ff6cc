/*
 * Evaluates Groovy code, held in a string or a file, with a GroovyShell whose Binding exposes the
 * entries of a name-to-object map as script variables. The string and file overloads that take a
 * map build that binding through createBinding. The ContextParameters overload builds its own map,
 * passes it to the string-and-map eval, and flushes the writer afterwards. The overloads without a
 * context pass null, which gives the script no variables.
 */
package com.cyteto.v20.scripting.groovy;

import com.cyteto.v20.J;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyUtils {

    /**
     * The cast picks the Map overload; a bare null would match both the Map and the
     * ContextParameters overloads and not compile.
     */
    public static Object eval( String groovyCode ) throws CompilationFailedException {
        return eval( groovyCode, (Map<String, Object>)null );
    }


    public static Object eval( String groovyCode, Map<String, Object> context ) throws CompilationFailedException {
        Binding binding = createBinding( context );
        if ( context != null ) {
            for ( String name : J.iterable( context.keySet() ) ) binding.setVariable( name, context.get( name ) );
        }
        GroovyShell shell = new GroovyShell( binding );
        // The result is whatever the script's last statement yields; syntax errors surface as
        // CompilationFailedException before anything runs.
        return shell.evaluate( groovyCode );
    }


    public static Object eval( File groovyFile ) throws CompilationFailedException, IOException {
        return eval( groovyFile, null );
    }


    public static Object eval( File groovyFile, Map<String, Object> context ) throws CompilationFailedException, IOException {
        Binding binding = createBinding( context );
        GroovyShell shell = new GroovyShell( binding );
        return shell.evaluate( groovyFile );
    }


    public static Binding createBinding( Map<String, Object> context ) {
        Binding binding = new Binding();
        // a missing context yields an empty binding
        if ( context != null ) {
            for ( String name : J.iterable( context.keySet() ) ) binding.setVariable( name, context.get( name ) );
        }
        return binding;
    }


    /**
     * Exposes three script variables: "context" (the map itself, so scripts can see or add
     * bindings), "application" and "out", both taken from contextParameters; "out" is flushed
     * after the evaluation.
     */
    public static Object eval( String groovyCode, ContextParameters contextParameters ) {
        Map<String, Object> context = new HashMap<>();
        context.put( "context", context );
        context.put( "application", contextParameters.getApplication() );
        PrintWriter out = contextParameters.out();
        context.put( "out", out );
        try {
            return eval( groovyCode, context );
        } finally {
            // Flushing in finally writes buffered script output even when the evaluation throws.
            out.flush();
        }
    }

}
