package com.cyteto.v20.application;

/**
 * Call init before perform so the application is set.
 */
public abstract class GeneralAction
  {
  protected Application application;
  
  public void init( Application application )
    {
    this.application = application;
    }
  
  public abstract void perform( Object source );
  }
