/*
 * Keeps steps in insertion order and iterates them in that order. The add overloads convert any
 * objects to text through toString and keep null as null.
 */
package com.cyteto.v20.webtest.gui4.script;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Script implements Iterable<Step> {
  private List<Step> steps = new ArrayList<>();
  
  
  
  public void add( Step step ) {
    steps.add( step );
  }
  
  
  @Override
  public Iterator<Step> iterator() {
    return steps.iterator();
  }

  
  public void add( Action action, Object name, Object... arguments ) {
    // For example, add(Action.Login, Variable.Login, Variable.Password) stores the name
    // "$BSM_Login" and the arguments ["$BSM_Password"].
    add( new Step( action, toString( name ), toStrings( arguments ) ) );
  }
  
  
  public void add( Action action ) {
    // Java fills the varargs with an empty array rather than null, so the step gets a zero-length
    // argument array.
    add( action, null );
  }

  public String[] toStrings( Object[] arguments ) {
    if( arguments == null ) return null;
    String[] result = new String[ arguments.length ];
    for( int i = 0; i < arguments.length; i++ ) {
      result[ i ] = toString( arguments[ i ] );
    }
    return result;
  }

  
  public static String toString( Object name ) {
    if( name == null ) return null;
    return name.toString();
  }

  
  public static Object unfinished() {
    return null;
  }

}
