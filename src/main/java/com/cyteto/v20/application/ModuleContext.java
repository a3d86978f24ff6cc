/*
 * Context that is true when the application returns a module for the stored code, and false when
 * it returns null.
 */
package com.cyteto.v20.application;

public class ModuleContext extends Context
  {
  
  protected String code;
  
  public ModuleContext( String name, String code )
    {
    super( name );
    this.code = code;
    }

  public boolean evaluate( Application application )
    {							
    return application.getModule( code ) != null;
    }
  }
