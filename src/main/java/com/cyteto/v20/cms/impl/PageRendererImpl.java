/*
 * Renders a page of a site to a PrintWriter by merging a Velocity template with a context holding
 * the site, its layout and web, the page, helper objects and this renderer. LayoutUtils picks the
 * template name from the site's layout, and the file is loaded from the layout's templates
 * directory beneath the configured content base directory. A new engine is built for every render.
 * Any failure while setting up, loading or merging is written into the output as a translated
 * message and logged, and render returns normally.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cms.CMSConfig;
import com.cyteto.v20.cms.CMSDataRealm;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.cms.PageRenderer;
import com.cyteto.v20.cms.Site;
import com.cyteto.v20.cms.web.TextFormatter;
import com.cyteto.v20.cms.web.WebUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.idml.IDML;
import com.cyteto.v20.idml.impl.IDMLImpl;
import com.cyteto.v20.idml.impl.TokenizerImpl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class PageRendererImpl
  implements PageRenderer, ApplicationComponent
{

  private static final Logger logger = Logger.getLogger( "bsm.cms" );

  private CMSConfig config;
  private Translator translator;
  private WebUtils webUtils;
  /**
   * Built once in the constructor and shared by every render through the "idml" context entry.
   */
  private IDML idml;

  
  public PageRendererImpl(
    CMSConfig config,
    Application application,
    Translator translator,
    WebUtils webUtils,
    CMSDataRealm dataRealm )
  {
    this.config = config;
    this.translator = translator;
    this.webUtils = webUtils;

    TextFormatter textFormatter = new TextFormatter( "images", dataRealm, webUtils );
    idml = new IDMLImpl( 
      new TokenizerImpl(),
      textFormatter );    
  }


  public void render( Site site, Page page, PrintWriter out )
  {
    try
    {
      // The template path is templatesDir/templateName below the content base directory, for
      // example "layouts/default.vm".
      String templateDir = site.getLayout().getTemplatesDir();
      String templateName = templateDir + '/'
        + LayoutUtils.getTemplateName( site.getLayout(), page );
      Template template = null;

      // Is velocity nicely setup?
      VelocityEngine velocity = getVelocity();
      
      try
      {
        // A missing or unparsable template is reported into the output, and rendering stops before
        // any page content is written.
        template = velocity.getTemplate( templateName );
      }
      catch ( Exception ex )
      {
        error( out, 
          new LocalizedString( "CMS", "Error loading template '$0'", templateName ),
          ex );
        return;
      }

      // Templates reach these objects by the keys given here, for example $page or $renderer, so
      // renaming a key breaks the templates that use it.
      VelocityContext context = new VelocityContext();
      context.put( "site", site );
      context.put( "layout", site.getLayout() );
      context.put( "web", site.getWeb() );
      context.put( "page", page );
      context.put( "webUtils", webUtils );
      context.put( "idml", idml );
      context.put( "out", out );
      context.put( "templateDir", templateDir );
      context.put( "renderer", this );

      try
      {
      // merge writes into out as it goes, so an error message may follow partly rendered output.
      template.merge( context, out );
      }
      catch ( Exception ex )
      {
        error( out, 
          new LocalizedString( "CMS", "Error merging page '$0' with template '$1'", page == null ? null : page.getCaption(
          false ), templateName ),
          ex );
        return;
      }
    }
    catch ( DataNotFoundException ex )
    {
      // No exception is passed on, so only the message is shown and logged, without a stack trace.
      error( out, 
        new LocalizedString( "CMS", "Cannot load layout for site '$0'", site.getCaption(
        false ) ) );
    }
    catch ( Exception ex )
    {
      // Also catches failures while building the engine in getVelocity and any unchecked exception
      // from the calls above.
      error( out, 
        new LocalizedString( "CMS", "Error setting up velocity for page '$0'", page == null ? null : page.getCaption(
        false ) ),
        ex );
    } 
    
  }


  private void error( PrintWriter out, LocalizedString message )
  {
    error( out, message, null );
  }


  private void error( PrintWriter out, LocalizedString message, Throwable ex )
  {
    out.println( message.toString( translator ) );
    if ( ex != null )
    {
      StringWriter stringWriter = new StringWriter();
      ex.printStackTrace( new PrintWriter( stringWriter ) );
      // Turns newlines in the trace into <br> so it keeps its line breaks when the output is shown
      // as HTML.
      out.println( StringUtils.replaceAny( 
        stringWriter.toString(),
        "\n",
        "<br>" ) );
      logger.error( message.toString( translator ), ex );
    }
    else
    {
      logger.error( message.toString( translator ) );
    }
    // Flushes so the message reaches the writer's target even when rendering stops right after.
    out.flush();
  }


  /**
   * Builds and initialises a new engine on every call, loading templates only from files; with
   * caching off and a check interval of 0, edited templates are read again on the next render.
   */
  private VelocityEngine getVelocity()
    throws Exception
  {
    VelocityEngine velocity = new VelocityEngine();
    velocity.setProperty( "runtime.log.logsystem.class",
      "org.apache.velocity.runtime.log.SimpleLog4JLogSystem" );
    velocity.setProperty( "runtime.log.logsystem.log4j.category",
      "bsm.cms.velocity" );
    velocity.setProperty( "resource.loader",
      "file" );
    velocity.setProperty( "file.resource.loader.description",
      "Velocity File Resource Loader for CMS templates" );
    velocity.setProperty( "file.resource.loader.class",
      "org.apache.velocity.runtime.resource.loader.FileResourceLoader" );
    // Template names resolve against the content base directory, relative to the application path.
    velocity.setProperty( "file.resource.loader.path",
      Fullname.fullname( config.getContentBaseDir() ) );
    velocity.setProperty( "file.resource.loader.cache",
      "false" );
    velocity.setProperty( "file.resource.loader.modificationCheckInterval",
      "0" );
    velocity.init();
    return velocity;
  }

}
