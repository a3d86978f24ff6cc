/*
 * Error that Interpreter throws carrying the string form of a failed script evaluation.
 */
package com.cyteto.v20.scripting;

public class InterpreterException extends ScriptingException {

    private static final long serialVersionUID = 1L;



    public InterpreterException() {
    }



    public InterpreterException( String message ) {
        super( message );
    }
}
