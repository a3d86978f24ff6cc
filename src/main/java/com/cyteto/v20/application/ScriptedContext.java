package com.cyteto.v20.application;

import com.cyteto.v20.scripting.ScriptingException;
import com.cyteto.v20.util.Bool;

/**
 * A context that is defined by a script. The interpreter and a Bool result
 * are exported to the script, which sets the result value.
 */
public class ScriptedContext extends Context
{

  
  protected String script;
  
  
  public ScriptedContext( String name, String script )
  {
    super( name );
    this.script = script;
  }

  
  @Override
  public boolean evaluate( Application application )
  {
    // The result stays false unless the script sets it, including when the script throws.
    Bool result = new Bool( false );
    application.getInterpreter().start();
    application.getInterpreter().exportObject( "interpreter", application.getInterpreter() );
    application.getInterpreter().exportObject( "result", result );
    try
    {
      // Scripts with the javascript prefix are loaded and run; anything else is run as inline
      // code.
      if(script.startsWith( "javascript:" ))
      {
        application.getInterpreter().loadAndRun( "GeneralAction", script );
      }
      else
      {
        application.getInterpreter().run( "GeneralAction", script, null );
      }
    }
    catch (ScriptingException ex)
    {
      // A script error is reported through the application rather than thrown, and evaluation
      // returns the current result.
      application.handleException( ex );
    }
    finally
    {
      // The interpreter is stopped after any exception as well.
      application.getInterpreter().stop();
    }
    return result.value;
  }

}
