/*
 * Runs the application without a GUI. main starts the server, logs in with the given credentials
 * and then reads script lines from standard input, running each one through the application's
 * interpreter. Open views are kept in a stack whose top is the current view and gives the current
 * document, and closing the last view opens the intro view again. performLine starts the
 * interpreter, exports application and interpreter, runs the line and stops the interpreter again.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.picocontainer.PicoContainer;

public class ShellApplication extends Application
{

  
  /**
   * Stack of shown views; the top element is the current view.
   */
  private Stack<View> views;


  public ShellApplication()
  {
    this( Server.getServer().getServerConfig(), Server.getServer().getContainer(), BsmVersion.getSystemGuiLevel() );
  }


  public ShellApplication( ServerConfig serverConfig, PicoContainer serverContainer, GuiLevel guiLevel )
  {
    super( serverConfig, serverContainer, guiLevel );
    super.start();
    views = new Stack<View>();
  }


  /**
   * If the view is already open, it is removed from its place in the stack and the view is then
   * pushed again.
   */
  public void showView( View view, Geometry slot )
  {
    if(views.contains( view ))
    {
      views.remove( view );
    }
    views.push( view );
  }


  public void showView( View view, boolean modal )
  {
  }


  public void showNavigator( Document document )
  {
    throw new NullPointerException( "showNavigator is not implemented in ShellApplication" );
  }


  public void replace( View view, View newView )
  {
    close( view, true );
    show( newView );
  }


  /**
   * When the stack becomes empty, the view named by the IntroView system property is shown, or
   * "Intro" if that property is not set; a failure is only logged.
   */
  public void closeImpl( View view )
  {
    views.remove( view );
    if( views.size() == 0 )
    {
      try
      {
        String intro;
        if( hasSystemProperty( "IntroView" ) )
        {
          intro = getSystemProperty( "IntroView" ).stringValue();
        }
        else
        {
          intro = "Intro";
        }
        showView( intro );
      }
      catch( ApplicationException ex )
      {
        log( ex );
      }
    }
  }


  public View getCurrentView()
  {
    return views.isEmpty() ? null : views.peek();
  }


  public Document getCurrentDocument()
  {
    View view = getCurrentView();
    return view == null ? null : view.getDocument();
  }


  public List<View> getViews()
  {
    // The live stack is returned, so changes made by callers alter the view order.
    return views;
  }


  public static void main( String[] args ) throws Exception
  {
    // Accepts three or four arguments: application path, login, password and an optional first
    // command.
    if( args.length < 3 || args.length > 4 )
    {
      System.out.println( "Usage: java ShellApplication <applicationPath> <login> <password> [ javascript:<scriptfile> | <javascript-commands> ]" );
      System.exit( 1 );
    }
    Fullname.setApplicationPath( args[ 0 ] );
    Server.startServer();
    ShellApplication application = new ShellApplication();
    application.login( args[ 1 ], args[ 2 ], application.getClientId(), null );
    String lastLine = null;
    if( args.length == 4 )
    {
      // The optional fourth argument runs once before the prompt and becomes the line that "."
      // repeats.
      performLine( application , args[ 3 ] );
      lastLine = args[ 3 ];
    }
    BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
    while( true )
    {
      System.out.print( application + " (. = last command) > " );
      String line = in.readLine();
      if( line == null )
      {
        // end of input
        break;
      }
      try
      {
        // A "." on its own repeats the last non-blank line, echoing it first; before any line has
        // run, "." is passed on as typed.
        if( line.trim().equals( "." ) && lastLine != null )
        {
          line = lastLine;
          System.out.println( line );
        }
        performLine( application , line );
      }
      catch( Exception ex )
      {
        // A failing line is logged, and the loop goes on.
        application.log( ex );
      }
      // Blank lines leave lastLine unchanged, so "." still repeats the last real command.
      if( line != null && line.trim().length() > 0 )
      {
        lastLine = line;
      }
    }
    System.exit( 0 );
  }


  private static void performLine( Application application, String line ) throws Exception
  {
    application.getInterpreter().start();
    try
    {
      application.getInterpreter().exportObject( "application", application );
      application.getInterpreter().exportObject( "interpreter", application.getInterpreter() );
      if(line.startsWith( "javascript:" ))
      {
        // substring(11) strips the "javascript:" prefix, and the rest serves both as the name and
        // as the script to load.
        application.getInterpreter().loadAndRun( line.substring( 11 ), line.substring( 11 ), false );
      }
      else
      {
        application.getInterpreter().run( "ShellApplication", line, null );
      }
    }
    finally
    {
      // Runs even when the script throws, so the interpreter is always stopped.
      application.getInterpreter().stop();
    }
  }


  public List<Document> getOpenDocuments()
  {
    // Always empty, with a new list on each call.
    return new ArrayList<Document>();
  }


}
