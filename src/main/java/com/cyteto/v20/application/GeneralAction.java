/*
 * Base for actions performed with a source object. init and setContext store the application and
 * the context parameters for subclasses to use.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.scripting.bsh.ContextParameters;

public abstract class GeneralAction
  {
  protected Application application;
  
  protected ContextParameters context;
  
  public void init( Application application )
    {
    this.application = application;
    }
  
  public void setContext( ContextParameters context )
    {
    this.context = context;
    }
  
  public abstract void perform( Object source );
  }
