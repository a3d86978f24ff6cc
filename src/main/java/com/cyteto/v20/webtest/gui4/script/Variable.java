/*
 * Placeholders written into scripts as text. toString adds the prefix "$BSM_", and parse drops the
 * first five characters to get the constant back.
 */
package com.cyteto.v20.webtest.gui4.script;

@SuppressWarnings( "javadoc" )
public enum Variable {
  @Description( "A randomly chosen name" )
  RandomName,
  
  @Description( "A randomly chosen number" )
  RandomNumber,
  
  @Description( "Current date" )
  Today,
  
  @Description( "Link of the current document" )
  CurrentLink,

  @Description( "Login name of the default user" )
  Login,

  @Description( "Password of the default user" )
  Password;
  
  
  @Override
  public String toString() {
    return "$BSM_" + name();
  }
  
  public static Variable parse( String string ) {
    // valueOf throws IllegalArgumentException for an unknown name, and substring throws for input
    // shorter than five characters.
    return Variable.valueOf( string.substring( 5 ) );
  }
}
