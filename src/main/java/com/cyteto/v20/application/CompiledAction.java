/*
 * Holds an ordered list of actions and runs them in index order against an application, with an
 * optional source object. Each element is dispatched by its type: a string names an action for the
 * application to perform, and a GeneralAction performs itself. The two kinds of compiled script
 * run in an interpreter that can see the source. Elements of any other type are skipped without
 * notice.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.scripting.CompiledScript;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.scripting.bsh.CompiledBshScript;

import java.util.Vector;

public class CompiledAction<V> extends Vector<V>
  {

  private static final long serialVersionUID = 1L;

  public void execute( Application application ) throws Exception
    {
    // The one-argument form runs every element with a null source.
    execute( application, null );
    }

  public void execute( Application application, Object source ) throws Exception
    {
    for( int i = 0; i < size(); i++ )
      {
      Object object = get( i );
      if( object instanceof String )
        {
        application.performAction( (String)object, source );
        }
      else
        {
        if( object instanceof GeneralAction )
          {
          ((GeneralAction)object).perform( source );
          }
        else if( object instanceof CompiledScript )
          {
          Interpreter interpreter = application.getInterpreter();
          // The interpreter is started and stopped around each script; stop is reached even if
          // execute throws.
          interpreter.start();
          try
            {
            // With a null source nothing is exported, so the interpreter gets no "source" object
            // for that run.
            if( source != null ) interpreter.exportObject( "source", source );
            interpreter.execute( (CompiledScript)object, source );
            }
          finally
            {
            interpreter.stop();
            }
          }
        else if( object instanceof CompiledBshScript )
          {
          CompiledBshScript script = (CompiledBshScript)object;
          // The BeanShell interpreter belongs to the script itself, so "application" and "source"
          // are set on it before each run.
          bsh.Interpreter interpreter = script.getInterpreter();
          interpreter.set( "application", application );
          interpreter.set( "source", source );
          script.execute();
          }
        }
      }
    }

  }
