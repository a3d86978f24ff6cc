/*
 * Maps aliases to real names as a server component; put and get just delegate to HashMap, and
 * aliases returns the live key set.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;

import java.util.HashMap;
import java.util.Set;

public class SymbolicNames extends HashMap<String, String> implements ServerComponent
{


  private static final long serialVersionUID = -831617305479033005L;


  public String put ( String alias, String real )
  {
    return super.put( alias, real );
  }


  public Set<String> aliases ()
  {
    return keySet();
  }


  public String get ( String symbolicName )
  {
    return super.get( symbolicName );
  }


  /**
   * The entries are only those that callers put, so a reload leaves them unchanged.
   */
  public void reload ()
  {
    // nothing
  }


}
