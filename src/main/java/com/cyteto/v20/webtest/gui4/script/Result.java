/*
 * Pairs an outcome type with an optional message and an optional exception. The ok and exception
 * factories cover two cases, and Failed results are built through the constructor with a message.
 */
package com.cyteto.v20.webtest.gui4.script;

import com.cyteto.v20.util.StringList;

/**
 * Wrap the result of a single step in a script.
 * 
 *
 */
public class Result {
  private ResultType resultType;
  private Exception exception;
  private String message;
  
  public Result( ResultType resultType, String message, Exception exception ) {
    this.resultType = resultType;
    this.message = message;
    this.exception = exception;
  }


  /**
   * Only Ok counts as success; both Exception and Failed return false.
   */
  public boolean isOk() {
    return resultType == ResultType.Ok;
  }
  
  
  public Exception getException() {
    return exception;
  }
  
  
  public String getMessage() {
    return message;
  }

  
  public static Result ok() {
    return new Result( ResultType.Ok, null, null );
  }
  
  
  public static Result exception( Exception exception ) {
    return new Result( ResultType.Exception, null, exception );
  }


  @Override
  public String toString() {
    // Joins the type name with whichever of message and exception are present, separated by
    // spaces, for example "Failed Expected: ...".
    StringList string = new StringList( " " ); 
    string.add( resultType.name() );
    if( message != null ) {
      string.add( message );
    }
    if( exception != null ) {
      string.add( exception.toString() );
    }
    return string.toString();
  }


}
