/*
 * Registers a server collection named "ConditionResult" whose values are the three condition
 * results True, False and Undecided. It also offers a static negation over them; start and stop do
 * nothing.
 */
package com.cyteto.v20.condition.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class ConditionResult 
extends SimpleServerCollection
implements Startable {

  
  public static enum Type {
    True,
    False,
    Undecided
  }
  
  
  public static String NAME = "ConditionResult"; 
  
  
  public ConditionResult( ServerCollectionManager serverCollectionManager ) {
    super( serverCollectionManager, NAME );
    // Adds one Value per enum constant, by constant name and in declaration order, so a new
    // constant automatically joins the collection.
    for ( Type type : Type.values() ) {
      add( new Value( type.name() ) );
    }
  }
  
  
  @Override
  public void start() {
  }
  
  
  @Override
  public void stop() {
  }
  
  
  /**
   * Negates the condition result, considering UNDECIDED.
   * <ul>
   * <li>true => false
   * <li>false => true
   * <li>undecided => undecided
   * </ul>
   */
  public static Type negate( Type original ) {

    // Anything other than True or False, including a null argument, falls to the last branch and
    // yields Undecided.
    if ( original == Type.True ) {
      return Type.False;
    } else if ( original == Type.False ) {
      return Type.True;
    } else {
      return Type.Undecided;
    }
  }
  
}
