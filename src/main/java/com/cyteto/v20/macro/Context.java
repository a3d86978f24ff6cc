/*
 * Holds the string variables and the named macros that one macro run reads and writes. A CALL gets
 * its own Context from createSubContext, so the called macro starts with copies of both maps and
 * shares only the Log.
 */
package com.cyteto.v20.macro;

import com.cyteto.v20.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Context {

    /**
     * Variable names are stored without the leading "$" that step parameters use to refer to them.
     */
    private Map<String,String> variables = new HashMap<>();
    private Map<String,Macro> macros = new HashMap<>();
    private Log log;

    public Context(Log log, Collection<Macro> macros) {
        this.log = log;
        for( Macro macro : macros ) {
           addMacro(macro.getName(), macro);
        }
    }

    public void setValue( String name, String value ) {
        variables.put( name, value );
    }

    public String getValue( String name ) {
        return variables.get( name );
    }

    public Macro getMacro(String macroName) {
        return macros.get(macroName);
    }

    public void addMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    /**
     * Both maps are copied, so a variable set inside a called macro does not flow back to the
     * caller. The Macro objects and the Log are still shared. The putAll also carries over entries
     * that addMacro registered under a key other than the macro's own name.
     */
    public Context createSubContext() {
        Context subContext = new Context(log, macros.values());
        subContext.macros.putAll(macros);
        subContext.variables.putAll(variables);
        return subContext;
    }

    /**
     * Counts variables only, not macros.
     */
    public int size() {
        return variables.size();
    }

    public String toString() {
        return variables.toString();
    }

    public Log getLog() {
        return log;
    }
}
