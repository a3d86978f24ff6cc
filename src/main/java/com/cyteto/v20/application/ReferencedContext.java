/*
 * A context whose result is that of another context, looked up by name in the application's
 * context manager each time it is evaluated.
 */
package com.cyteto.v20.application;

/**
 * A context that is defined by referring to another context.
 *
 */
public class ReferencedContext extends Context
{

  
  protected String referenceName;
  
  
  public ReferencedContext( String name, String referenceName )
  {
    super( name );
    this.referenceName = referenceName;
  }

  
  @Override
  public boolean evaluate( Application application )
  {
    Context referencedContext = application.getContextManager()
        .getContext( referenceName );
    // An unknown reference counts as false, and a context that names itself raises an exception
    // instead of recursing.
    if(referencedContext == null)
    {
      return false;
    }
    else if(referencedContext == this)
    {
      throw new NullPointerException( "Context " + name
          + " causes direct loop." );
    }
    else
    {
      return referencedContext.evaluate( application );
    }
  }

}
