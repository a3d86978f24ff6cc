/*
 * Iterates query results by running a script on each document. The script is compiled on the first
 * document and reused, and its result decides whether iteration continues.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.scripting.CompiledScript;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.scripting.ScriptingException;

import java.io.IOException;

public class ScriptQueryResultIterator extends QueryResultIterator {

  private String script;

  private CompiledScript compiledScript;

  public ScriptQueryResultIterator(
      Application application,
      boolean accessControl,
      String script ) {

    super( application, accessControl );
    this.script = script;
  }

  public ScriptQueryResultIterator(
      Application application,
      Query query,
      String script ) {

    super( application, query );
    this.script = script;
  }

  @Override
  public boolean iterateImpl( Document document ) {
    Interpreter interpreter = application.getInterpreter();

    // Compiled only once, so changing the script afterwards has no effect.
    if ( compiledScript == null ) {
      compiledScript = interpreter.compile( "Iterator", script );
    }

    if ( application.debug() >= Application.WARN ) {
      System.out.println( "Executing\n" + script );
    }

    Object result = null;

    // Each document gets its own start and stop, with the interpreter, this iterator and the
    // current document exported between them for the script to use.
    interpreter.start();

    interpreter.exportObject( "interpreter", application.getInterpreter() );
    interpreter.exportObject( "iterator", this );
    interpreter.exportObject( "document", document );

    // Failures are handed to the application and leave the result null, so iteration goes on
    // rather than aborting.
    try {
      result = interpreter.execute( compiledScript );
    }
    catch ( IOException ex ) {
      application.handleException( ex );
    }
    catch ( ScriptingException ex ) {
      application.handleException( ex );
    }

    interpreter.stop();

    // Only a Value or Boolean result can stop iteration by being false; null or any other type
    // keeps it going.
    if ( result != null ) {
      if ( result instanceof Value ) {
        return ( (Value) result ).booleanValue();
      }
      else if ( result instanceof Boolean ) {
        return ( (Boolean) result ).booleanValue();
      }
    }

    return true;
  }

}
