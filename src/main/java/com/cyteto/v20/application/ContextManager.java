/*
 * Keeps a name-to-context map for one application and builds contexts from short code strings. A
 * prefix in the code picks the kind of context, and code with no known prefix becomes a scripted
 * context. getContext returns null for unknown names.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ContextManager implements ApplicationComponent, Serializable
  {

  private static final long serialVersionUID = 1L;

  
  protected Application application;
  
  protected Map<String, Context> contexts = new HashMap<String, Context>();

  public ContextManager( Application application )
    {
    this.application = application;
    }

  public void addContext( Context context )
    {
    // Adding under a name already present replaces the earlier context, since the map keeps one
    // entry per key.
    contexts.put( context.getName(), context );
    }
  
  public void addContext( String name, Context context )
    {
    contexts.put( name, context );
    }

  public Context getContext( String name )
    {
    return contexts.get( name );
    }

  public void addContext( String name, String code )
    {
    // Prefixes are matched case-insensitively after trimming and are tested in this order; a null
    // code falls through to the scripted context. Example: " Module:sales" selects ModuleContext.
    if( code != null && code.trim().toLowerCase().startsWith( "simple:" ) )
      {
      addContext( new SimpleContext( name, StringUtils.after( code, "simple:" ) ) );
      }
    else if( code != null && code.trim().toLowerCase().startsWith( "context:" ) )
      {
      addContext( new ReferencedContext( name, StringUtils.after( code, "context:" ) ) );
      }
    else if( code != null && code.trim().toLowerCase().startsWith( "module:" ) )
      {
      addContext( new ModuleContext( name, StringUtils.after( code, "module:" ) ) );
      }
    else if( code != null && code.trim().toLowerCase().startsWith( "condition:" ) )
      {
      addContext( new ConditionContext( name, StringUtils.after( code, "condition:" ) ) );
      }
    else if( code != null && code.trim().toLowerCase().startsWith( "pico:" ) )
      {
      // Only this branch cuts the prefix from the trimmed code. The remainder names a component
      // fetched from the application; a missing component or an unknown class is only logged, and
      // nothing is added.
      String className = StringUtils.after( code.trim(), "pico:" );
      try
        {
        Context context = (Context)application.getComponentOfName( className );
        if( context != null )
          {
          addContext( name, context );
          }
        else
          {
          BsmLogger.logger.error(
              "Cannot load context class '" + className + "'"
              );
          }
        }
      catch( ClassNotFoundException ex )
        {
        BsmLogger.logger.error(
            "Cannot load context class '" + className + "'",
            ex
            );
        }
      }
    else
      {
      addContext( new ScriptedContext( name, code ) );
      }
    }
  }
