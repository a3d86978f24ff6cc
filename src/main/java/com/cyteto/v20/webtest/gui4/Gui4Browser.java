/*
 * Drives an Ext JS based web GUI through the Selenium API for scripted tests. Fields, tabs and
 * action buttons are found through CSS classes of the form .Selenium_<tab>_<name>. Their Ext
 * component ids are read by JavaScript evaluated in the page, and values are then typed,
 * key-pressed or set through those components. Waiting combines Selenium page-load and condition
 * waits with short polling loops paced by waitForGui. Pauses made through sleep(long) are added to
 * sleepTime, which startTimer resets, so stopTimer reports elapsed time without those pauses.
 */
package com.cyteto.v20.webtest.gui4;

import com.cyteto.v20.document.DocumentLink;
import com.thoughtworks.selenium.Selenium;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gui4Browser
{
  /**
   * Messages with a level up to this value are printed; the calls here use levels 0 to 3, so 3
   * prints all of them.
   */
  public int debug = 3;

  private Selenium selenium;

  private URL url;

  private com.cyteto.v20.webtest.Config config;

  /**
   * Page-load timeout in ms; waitForCondition and the Ext readiness poll use half of it.
   */
  public long waitForReload = 10000;

  public long waitForGui = 100;


  private long startTime;


  public
  Gui4Browser( Selenium selenium, URL url, com.cyteto.v20.webtest.Config config )
  {
    this.selenium = selenium;
    this.url = url;
    this.config = config;

    log( "Browser initialized", 2 );
  }


  private long sleepTime = 0;


  public
  void
  startTimer()
  {
    startTime = System.currentTimeMillis();
    sleepTime = 0;
  }


  public
  long
  stopTimer()
  {
    long now = System.currentTimeMillis();
    // Example: started at 1000, with 300 ms slept through sleep(long) and now at 2500, the result
    // is 2500 - (1000 + 300) = 1200 ms.
    return now - ( startTime + sleepTime );
  }


  public
  void
  reload()
  {
    log( "Reload Page", 2 );
    selenium.open( url.getPath() );
    waitForPageToLoad();
  }


  public
  void
  login( String login, String password )
  {
    log( "login: " + login, 2 );
    selenium.open( url.getPath() );
    
    // Waits for the login field for up to 20 polls of waitForGui, about 2 s; if the field never
    // appears, typing is still attempted.
    waitForVisible( "id=login", 20 );

    selenium.type( "id=login", login );
    selenium.type( "id=password", password );
    selenium.keyPress( "id=password", "\n" );
    waitForPageToLoad();
  }


  public
  void
  logout()
  {
    log( "logout", 2 );
    selenium.open( url.toString() + "?cmd=logout" );
    waitForPageToLoad();
  }


  public
  void
  closeView()
  {
    selenium.click( "id=pid-window_closebutton" );
    waitForPageToLoad();
  }


  public
  void
  openDocument( DocumentLink link )
  {
    selenium.open( url.toString() + "?show=" + link.toString() );
    waitForPageToLoad();
  }


  public
  void
  createDocument( String type )
  {
    log( "createDocument: " + type, 2 );

    String selector = "#pcmp-northbar_creatableType";
    setGuiValue( selector, type );
    waitForPageToLoad();
  }


  public
  void
  batchCreate( String type,
    int count,
    Map< String, List< String > > values )
  {
    log( "batchCreate: " + type + "(" + count + ")", 2 );

    for( int i = 0; i < count; i++ )
    {
      createDocument( type );

      for( String name : values.keySet() )
      {
        List< String > list = values.get( name );

        // Keys have the form tab_name: "Main_title" sets field title on tab Main, and any text
        // after a second underscore is not used.
        String[] parts = name.split( "_" );
        // Values are cycled per document: a list of 2 with count 5 uses entries 0, 1, 0, 1, 0, and
        // an empty list makes the modulo throw ArithmeticException.
        setGuiValue( parts[0], parts[1], list.get( i % list.size() ) );
      }

      sleep( waitForGui );

      performAction( "Save" );

      waitForPageToLoad();
    }
  }


  public
  void
  setTab( String tab )
  {
    log( "setTab: " + tab, 2 );
    String css = ".x-tab-strip .Selenium_" + tab;

    selenium.click( "css=" + css + " .x-tab-strip-text" );
    // The tab counts as switched only once its element carries the x-tab-strip-active class;
    // Ext.query takes the first matching tab.
    waitForCondition(
      "var tabEl = Ext.get( Ext.query('" + css + "' )[0] );" + "tabEl && tabEl.hasClass('x-tab-strip-active')" );

    sleep( 500 );
  }


  public
  void
  find( String pattern, String type )
  {
    log( "find: Not yet implemented!", 0 );
  }


  public
  String[]
  getRequiredFields( String ref )
  {
    log( "getRequiredFields: " + ref, 2 );
    return new String[] {};
  }


  public
  void
  setGuiValue( String tab, String name, String value )
  {
    log( "setGuiValue: " + tab + " / " + name + " : " + value, 2 );

    setTab( tab );
    String css = createCssSeletor( tab, name );
    setGuiValue( css, value );
  }


  public
  void
  setGuiValue( String css, String value )
  {
    // hasOptions is true when the element right after the component's element has class
    // x-form-trigger, a trigger button that opens a list of options.
    String cmpId = getFieldId( css );

    boolean hasOptions = "true".equals(
      getEval(
        "var c = Ext.getCmp('" + cmpId + "'), el = c.el.next(); el && el.hasClass('x-form-trigger');" ) );

    String selector = "css=" + css;

    if( selenium.isVisible( selector ) )
    {
      log( "setGuiValue: " + cmpId + " (options: " + hasOptions + ")", 3 );

      selenium.click( selector );

      selenium.type( selector, "" );

      // An empty value only clears the field; the option list is not opened.
      if( value.isEmpty() )
      {
        return;
      }

      if( hasOptions )
      {
        // This key press opens the option list, and the wait below holds until the component
        // reports isExpanded.
        selenium.keyPress( selector, "\\40" );

        waitForCondition( "var c = Ext.getCmp('" + cmpId + "'); c.isExpanded();" );
      }

      // Sending the last character as a separate key press raises a key event once the rest of the
      // text is in place; for example, "Open" is typed as "Ope" and then "n" is pressed, and a
      // one-character value is only key-pressed.
      selenium.type( selector, value.substring( 0, value.length() - 1 ) ); // all
                                                                            // except
                                                                            // the
                                                                            // last
                                                                            // char
      selenium.keyPress( selector, value.substring( value.length() - 1 ) );

      if( hasOptions )
      {
        sleep( 500 );

        // After a 500 ms pause, Enter chooses the option currently selected in the list.
        selenium.keyPress( selector, "\n" );
      }
    }
    else
    {
      log( "setGuiValue: Cmp not visible", 0 );
    }
  }


  public
  void
  setValue( String tab, String name, String value )
  {
    setValue( tab, name, value, false );
  }


  public
  void
  setValue( String tab, String name, String value, boolean raw )
  {
    setTab( tab ); // for fields in other tabs

    if( !raw )
    {
      // Without raw, the value becomes a JavaScript string literal; with raw, it is passed as an
      // expression, for example 42 or true.
      value = "'" + value + "'";
    }

    log( "setValue: " + tab + " / " + name, 2 );

    String css = createCssSeletor( tab, name );
    String cmpId = getFieldId( css );
    getEval( "var c = Ext.getCmp('" + cmpId + "'); c && c.setValue(" + value + ");" );

    sleep( 500 );
  }


  public
  String
  getFieldId( String tab, String name )
  {
    return getFieldId( createCssSeletor( tab, name ) );
  }


  public
  String
  getFieldId( String selector )
  {
    log( "- getFieldId: " + selector, 3 );
    // Takes the first element that matches the selector and returns its DOM id as text; callers
    // pass that id to Ext.getCmp.
    return getEval( "Ext.get( Ext.query('" + selector + "')[0] ).id" );
  }


  public
  String
  createCssSeletor( String tab, String name )
  {
    return ".Selenium_" + tab + "_" + name;
  }


  /**
   * Matches a leading character that is not a letter, and every character other than letters,
   * digits, underscore and hyphen, ignoring case.
   */
  private Pattern clsExp = Pattern.compile( "(^[^a-z])|([^_a-z0-9-])", Pattern.CASE_INSENSITIVE );


  public
  String
  clsProtect( String cls )
  {
    Matcher matcher = clsExp.matcher( cls );
    // Example: "1st Name" becomes "_st_Name".
    return matcher.replaceAll( "_" );
  }


  public
  String
  getValue( String tab, String name )
  {
    log( "getValue: " + tab + " / " + name, 3 );

    String id = getFieldId( createCssSeletor( tab, name ) );
    return getEval( "var c = Ext.getCmp('" + id + "'); c && c.getValue();" );
  }


  public
  void
  performAction( String action )
  {
    log( "performAction: " + action, 2 );

    String css = ".Selenium_" + action + " button";
    selenium.click( "css=" + css );

    waitForPageToLoad();
  }


  public
  String
  getCellId( String tab, String name, int row, int col )
  {
    String fieldSelector = createCssSeletor( tab, name );
    String rowsSelector = fieldSelector + " .x-grid3-body .x-grid3-row .x-grid3-col-" + col;
    // row is a zero-based index over the cells of column col in the grid body; for example, row 0
    // and col 2 give the first cell with class x-grid3-col-2.
    return getEval( "var el = Ext.get( Ext.query('" + rowsSelector + "')[" + row + "]); el && el.id" );
  }


  public
  String
  getCurrentDocumentLink()
  {
    return getEval( "var el = Ext.get('Selenium_CurrentDocumentLink'); el && el.dom.innerHTML;" );
  }


  public
  String
  getAjax( final String url )
  {
    // The flag is reset before the request so that an earlier response cannot end the wait, and
    // the callback stores the response text in it.
    getEval( "bsm._seleniumAjax = false;" + "Ext.Ajax.request({" + "url:'" + url + "'," + "callback: function( o, s, r ) {"
      + "bsm._seleniumAjax = r.responseText;" + "}" + "});" + "null;" );

    // An empty response text is falsy, so in that case the wait runs until its timeout.
    waitForCondition( "!!bsm._seleniumAjax" );

    return getEval( "bsm._seleniumAjax" );
  }


  public
  String
  getEval( String script )
  {
    log( "- eval: " + script, 3 );
    return selenium.getEval( script );
  }


  public
  void
  waitForVisible( String selector, int maxIntervals )
  {
    log( "- waitForVisible: " + selector, 3 );

    int i = 0;
    // The loop ends early on success; i equals maxIntervals only when every poll failed, and then
    // a level-1 message is the only effect.
    for( ; i < maxIntervals; i++ )
    {
      if( selenium.isVisible( selector ) )
        break;

      sleep( waitForGui );
    }

    if( i == maxIntervals )
      log( "= Waited too long (visible): " + selector, 1 );

  }


  public
  void
  waitForNotVisible( String selector, int maxIntervals )
  {
    log( "- waitForNotVisible: " + selector, 3 );

    int i = 0;
    for( ; i < maxIntervals; i++ )
    {
      if( !selenium.isVisible( selector ) )
        break;

      sleep( waitForGui );
    }

    if( i == maxIntervals )
      log( "= Waited too long (not visible): " + selector, 1 );
  }


  public
  void
  waitForCondition( String script )
  {
    log( "- waitForCondition: " + script, 3 );

    selenium.waitForCondition( script, "" + waitForReload / 2 );
    sleep( waitForGui );
  }


  public
  void
  waitForPageToLoad()
  {
    log( "- waitForPageToLoad", 3 );

    selenium.waitForPageToLoad( "" + waitForReload );

    // After the browser load, this polls every waitForGui ms for up to half of waitForReload (5000
    // ms, about 50 polls) until Ext is ready and the bsmform element is visible; running out of
    // time just ends the loop.
    long timeLeft = waitForReload / 2;
    while( timeLeft > 0 )
    {
      if( "true".equals( getEval( "!!(Ext && Ext.isReady)" ) ) )
      {
        if( selenium.isVisible( "id=bsmform" ) )
        {
          break;
        }
      }

      sleep( waitForGui );

      timeLeft -= waitForGui;
    }

    sleep( waitForGui );
  }


  public
  void
  sleep( long milis )
  {
    try
    {
      Thread.sleep( milis );
      sleepTime += milis;
    }
    catch( InterruptedException e )
    {
    }
  }


  public
  void
  sleep()
  {
    long millis = config.sleep;
    if( millis > 0 )
    {
      if( config.randomsleep )
      {
        long half = millis / 2;
        // Random mode picks from half the value up to just under the full value; for example, 1000
        // gives 500 to 999 ms.
        millis = half + (long)( half * Math.random() );
      }

      sleep( millis );
    }
  }


  public
  Selenium
  getSelenium()
  {
    return selenium;
  }


  public
  void
  stop()
  {
    selenium.stop();
  }


  public void
  log( String msg, int level )
  {
    if( level <= debug )
    {
      String depth = "------";
      // Level n prints n + 1 dashes as an indent; for example, level 2 prints "---".
      System.out.println( depth.substring( 0, level + 1 ) + " " + msg );
    }
  }
}
