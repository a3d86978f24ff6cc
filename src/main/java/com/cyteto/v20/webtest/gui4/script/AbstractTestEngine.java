/*
 * Runs one script step at a time. Actions whose names start with "Check" compare an expected text
 * against the live session state, and every other action goes to abstract operations that a
 * concrete engine implements. The step name and first argument pass through evaluateExpression,
 * which currently returns them unchanged. A mismatch gives a Failed result that quotes both texts,
 * and an action with no branch throws UnsupportedOperationException.
 */
package com.cyteto.v20.webtest.gui4.script;

import com.cyteto.v20.J;
import com.cyteto.v20.document.ChangeState;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTestEngine implements TestEngine {
  /**
   * SaveAndCheck reuses this step. Its name is the text of the Saved state, so it is compared with
   * the text of the session's change state.
   */
  private static final Step CHECK_SAVED = new Step( Action.CheckDocumentState, ChangeState.Saved.name() );
  
  /**
   * Filled by SetVariable and keyed by step name. Setting the same name again replaces the earlier
   * value.
   */
  private Map<String, String> variables = new HashMap<>();
  
  
  
  @Override
  public Result performStep( Step step ) {
    String actionName = step.getAction().name();
    // Routing depends only on the constant's name. A new "Check..." constant also needs a branch
    // in check, or it throws UnsupportedOperationException.
    if( actionName.startsWith( "Check" ) ) {
      return check( step );
    }
    return action( step );
  }

  private Result action( Step step ) {
    Action action = step.getAction();
    if( action == Action.CreateDocument ) {
      String documentType = step.getName();
      // The script's document type is translated in the "Document" group before the concrete
      // engine creates the document.
      documentType = translate( "Document", documentType );
      return createDocument( documentType );
    }
    if( action == Action.FieldAction ) {
      return fieldAction( step );
    }
    if( action == Action.Save ) {
      return save( step );
    }
    if( action == Action.SaveAndCheck ) {
      Result result = save( step );
      // The state check runs only after a successful save; otherwise the save's own result is
      // returned.
      if( result.isOk() ) {
        result = check( CHECK_SAVED );
      }
      return result;
    }
    if( action == Action.SetFieldValue ) {
      return setFieldValue( step.getName(), evaluateExpression( step.getArgument( 0 ) ) );
    }
    if( action == Action.SetVariable ) {
      return setVariable( step );
    }
    if( action == Action.Login ) {
      String login = evaluateExpression( step.getName() );
      String password = evaluateExpression( step.getArgument( 0 ) );
      return login( step, login, password );
    }
    if( action == Action.Logoff ) {
      return logoff( step );
    }
    throw new UnsupportedOperationException( step.toString() );
  }

  private Result setVariable( Step step ) {
    try {
      String variableName = step.getName();
      String value = step.getArgument( 0 );
      value = evaluateExpression( value );
      variables.put( variableName, value );
      return Result.ok();
    } catch( Exception ex ) {
      return Result.exception( ex );
    }
  }

  private String evaluateExpression( String value ) {
    // Expressions are currently passed through unchanged
    return value;
  }

  private Result check( Step step ) {
    Action action = step.getAction();
    String expected = evaluateExpression( step.getName() );
    String current = null;
    SessionInfo sessionInfo = getSessionInfo();
    if( action == Action.CheckDocumentLink ) {
      // Concatenating with "" turns a missing link into the text "null".
      current = "" + sessionInfo.documentLink;
    } else if( action == Action.CheckDocumentState ) {
      current = "" + sessionInfo.changeState;
    } else if( action == Action.CheckDocumentType ) {
      // With no current document, current stays null.
      if( sessionInfo.documentLink != null ) {
        current = sessionInfo.documentLink.getType();
      }
    } else if( action == Action.CheckLoggedIn ) {
      // Without a name, "true" is expected; "" + isLoggedIn yields "true" or "false".
      expected = J.onNull( expected, "true" );
      current = "" + sessionInfo.isLoggedIn;
    } else if( action == Action.CheckNotLoggedIn ) {
      // Compared as text, so a given name must be "true" or "false"; without one "true" is expected.
      expected = J.onNull( expected, "true" );
      current = "" + ( !sessionInfo.isLoggedIn );
    } else if( action == Action.CheckFieldValue ) {
      // Here the name selects the field and the first argument is the expected value, replacing
      // the value taken from the name.
      expected = evaluateExpression( step.getArgument( 0 ) );
      current = getFieldValue( step.getName() );
    } else {
      throw new UnsupportedOperationException();
    }
    return performCheck( expected, current );
  }
  
  private Result performCheck( String expected, String current ) {
    if( J.equal( expected, current ) ) {
      return Result.ok();
    }
    // For example, expected "Saved" with current "New" gives the message: Expected: "Saved" Found:
    // "New".
    return new Result( ResultType.Failed, "Expected: \"" + expected + "\" Found: \"" + current + "\"", null );
  }

  
  
  public abstract Result createDocument( String documentType );
  
  public abstract Result fieldAction( Step step );

  public abstract Result save( Step step );

  public abstract Result setFieldValue( String field, String expression );

  public abstract Result login( Step step, String login, String password );

  public abstract Result logoff( Step step );

  public abstract SessionInfo getSessionInfo();

  public abstract String getFieldValue( String field );
  
  public abstract String translate( String group, String message );
  
  
  
}
