/*
 * Base for named, serializable tests against an application; each subclass decides how evaluate
 * reaches true or false.
 */
package com.cyteto.v20.application;

import java.io.Serializable;

/**
 * Named condition that is evaluated against an application.
 */
public abstract class Context implements Serializable
  {

  private static final long serialVersionUID = 1L;
  
  protected String name;

  public String getName()
    {
    return name;
    }
  
  public Context( String name )
    {
    this.name = name;
    }
  
  public abstract boolean evaluate( Application application );
  }
