/*
 * Runs macro steps against the web GUI by mapping each Command to calls on one shared Gui5Browser.
 * Commands that act on the current document first read the active ref from the browser. CREATE,
 * ACTION, LIST_ACTION and OPEN then wait for the page and Ext to be ready, and LOGOUT waits for a
 * plain page load. LOGIN also closes the home screen when it is showing, and any command not
 * handled here raises an ExecutionException that names the macro and row.
 */
package com.cyteto.v20.webtest.gui5;

import com.cyteto.v20.macro.Command;
import com.cyteto.v20.macro.Context;
import com.cyteto.v20.macro.ExecutionException;
import com.cyteto.v20.macro.Step;
import com.cyteto.v20.macro.engine.AbstractEngine;

public class Gui5MacroEngine extends AbstractEngine {


  private Gui5Browser browser;






	public Gui5MacroEngine( Gui5Browser browser ) {
		this.browser = browser;
	}






  /**
   * Reads the field from whichever view is active at the time of the call.
   */
  protected String getFieldValue( String fieldName ) {
    String currentRef = browser.getActiveRef();
    return browser.getValue( currentRef, fieldName );
  }








  protected void performStep( String macroName, int rowNum, Step step, Context context ) {


    Command command = step.getCommand();


    if( command == Command.LOGIN ) {

      String login = step.getString( 0, context );
      String password = step.getString( 1, context );

      this.browser.login( login, password );

      // toggleHome is only called when isHome reports the home screen visible.
      if( this.browser.isHome() ) this.browser.toggleHome();


    } else if( command == Command.LOGOUT ) {


      this.browser.logout();
      this.browser.waitForPageToLoad( false ); // no ext here


    } else if( command == Command.CREATE ) {


      // true makes the argument a type name that getCaption translates before it is typed.
      this.browser.createDocument( step.getString( 0, context ), true );
      this.browser.waitForPageToLoad( true ); // wait for ext


    } else if( command == Command.SET ) {

      String currentRef = this.browser.getActiveRef();
      // The step gives the field name at position 0 and the value at position 1.
      this.browser.setGuiValue(
        currentRef
        , step.getString( 0, context )
        , step.getString( 1, context )
      );

    }



    /*
      perform a toolbar or toggle action
     */
    else if( command == Command.ACTION ) {

      String currentRef = this.browser.getActiveRef();
      this.browser.performAction( step.getString( 0, context ), currentRef );
      this.browser.waitForPageToLoad( true ); // wait for ext

    }



    /*
      click on a button on the list title bar
     */
    else if( command == Command.LIST_ACTION ) {

      String currentRef = this.browser.getActiveRef();
      String fieldName = step.getString( 0, context );
      String actionName = step.getString( 1, context );
      this.browser.listAction( currentRef, fieldName, actionName );
      this.browser.waitForPageToLoad( true ); // wait for ext

    }



    /*
      open a document to which a view/ref exists
     */
    else if( command == Command.OPEN ) {

      this.browser.openView( step.getString( 0, context ) );
      this.browser.waitForPageToLoad( true ); // wait for ext

    }




    else throw new ExecutionException( macroName, rowNum, "Command " + command + " not supported by " + getClass().getSimpleName() );

  }







  protected String getCurrentRef() {
    return this.browser.getActiveRef();
  }






  /**
   * Ends the Selenium session held by the browser.
   */
  public void stop() {
		this.browser.stop();
	}



	protected boolean hasToolbarButton( String buttonName ) {
		return this.browser.hasToolbarButton( buttonName );
  }



	protected boolean getIndicator( String ref ) {
		return this.browser.getIndicator( ref );
  }




}
