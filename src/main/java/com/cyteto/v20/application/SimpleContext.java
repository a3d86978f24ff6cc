package com.cyteto.v20.application;

/**
 * A context that is defined by a formula without referenced contexts.
 *
 */
public class SimpleContext extends Context
{

  
  protected String code;
  
  
  public SimpleContext( String name, String code )
  {
    super( name );
    this.code = code;
  }

  
  /**
   * Always throws; do not register SimpleContext instances where they will be evaluated.
   */
  @Override
  public boolean evaluate( Application application )
  {
    // TODO: implement
    throw new NullPointerException( "evaluate() is not yet implemented for SimpleContext" );
  }

}
