/*
 * Wraps a script string as an action listener for an application. Code starting with "bshclass:"
 * is handed whole to application.performAction. Any other code runs on the application's
 * interpreter between a start and a stop call.
 */
package com.cyteto.v20.scripting.javascript;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.scripting.ScriptingException;

import java.awt.event.ActionEvent;

public class ScriptActionListener implements ExtendedActionListener {
    
    protected Application application;
    protected String code;
    
    /**
     * The code is stored unchanged; its prefix is checked again on every event, and a null code
     * fails on the first event.
     */
    public ScriptActionListener( Application application, String code ) {
        this.application = application;
        this.code = code;
    }

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        if ( code.startsWith( "bshclass:" ) )
            application.performAction( code, e );
        else {
            // The interpreter is started and given "interpreter" and "actionEvent" before any run.
            // Only ScriptingException is caught; stop is called for any exception.
            application.getInterpreter().start();
            application.getInterpreter().exportObject( "interpreter", application.getInterpreter() );
            application.getInterpreter().exportObject( "actionEvent", e );
            try {
                if ( code.startsWith( "javascript:" ) ) {
                    // substring(11) strips the 11-character "javascript:" prefix, so
                    // "javascript:foo.js" passes "foo.js" as both arguments to loadAndRun.
                    application.getInterpreter().loadAndRun( code.substring( 11 ), code.substring( 11 ) );
                } else {
                    // Code without a known prefix runs as inline source under the name
                    // "ScriptedActionEvent".
                    application.getInterpreter().run( "ScriptedActionEvent", code, null );
                }
            } catch ( ScriptingException ex ) {
                // The error goes to the application log and does not reach the caller.
                application.log( ex );
            } finally {
                application.getInterpreter().stop();
            }
        }
    }
    
}
