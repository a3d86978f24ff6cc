/*
 * One script line: an action, an optional name and optional text arguments.
 */
package com.cyteto.v20.webtest.gui4.script;

import com.cyteto.v20.util.StringList;

public class Step {
  private Action action;
  private String name;
  private String[] arguments;
  
  
  public Step( Action action, String name, String... arguments ) {
    this.action = action;
    this.name = name;
    this.arguments = arguments;
  }

  
  public Action getAction() {
    return action;
  }


  @Override
  public String toString() {
    // Joins the parts with "; " and leaves out a null name, for example "SetFieldValue;
    // EstimatedTime; 4".
    StringList toString = new StringList( "; " );
    toString.add( action.toString() );
    if( name != null ) {
      toString.add( name );
    }
    if( arguments != null ) {
      for( String argument: arguments ) {
        toString.add( argument );
      }
    }
    return toString.toString();
  }


  public String getName() {
    return name;
  }


  public String[] getArguments() {
    return arguments;
  }
  

  /**
   * Returns null both when there are no arguments and when the index is past the end, so a missing
   * argument looks the same as a null one.
   */
  public String getArgument( int index ) {
    if( arguments == null ) {
      return null;
    }
    if( arguments.length <= index ) {
      return null;
    }
    return arguments[ index ];
  }  

}
