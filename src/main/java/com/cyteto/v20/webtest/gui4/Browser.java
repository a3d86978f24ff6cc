/*
 * Drives one web application session through the Selenium API. The navigation methods each open a
 * URL or click an element, wait up to 30000 ms for the page to load, and then pause for the sleep
 * time set in Config. The URL given to the constructor serves two purposes: its path is the login
 * page, and the full URL is the base for the query-string commands that open documents or log out.
 */
package com.cyteto.v20.webtest.gui4;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.webtest.BrowserType;
import com.thoughtworks.selenium.Selenium;

import java.net.URL;

public class Browser
{
  private Selenium selenium;
  private URL url;
  private BrowserType browserType;
  private Config config;


  public
  Browser( BrowserType browserType,
    Selenium selenium,
    URL url,
    Config config )
  {
    this.browserType = browserType;
    this.selenium = selenium;
    this.url = url;
    this.config = config;
  }


  public
  void
  reload()
  {
  }


  public
  boolean
  isTextPresent( String text )
  {
    return selenium.isTextPresent( text );
  }


  public
  void
  login( String login, String password )
  {
    // Only the path is opened; Selenium resolves it against the base URL it was created with, so
    // host and port come from there.
    String loginPageUrl = url.getPath();
    selenium.open( loginPageUrl );
    selenium.type( "id=login", login );
    selenium.type( "id=password", password );
    // Pressing Enter in the password field submits the form.
    selenium.keyPress( "id=password", "\n" );
    selenium.waitForPageToLoad( "30000" );
    sleep();
  }


  private
  void
  sleep()
  {
    long sleep = config.sleep;
    if( sleep > 0 )
    {
      if( config.randomsleep )
      {
        // With random sleep the pause lies between half the value and just under the full value:
        // sleep 1000 gives half 500 plus 0 to 499, so 500 to 999 ms.
        long half = sleep / 2;
        sleep = half + (long)( half * Math.random() );
      }

      try
      {
        Thread.sleep( sleep );
      }
      catch( InterruptedException e )
      {
      }
    }
  }


  public
  Northbar
  getNorthbar()
  {
    return new Northbar( this );
  }


  public
  BrowserType
  getBrowserType()
  {
    return browserType;
  }


  public
  void
  clickTab( int index )
  {
    // XPath positions start at 1, so index 0 selects the first tab label; padding the class
    // attribute with spaces makes only the whole x-tab-strip-text class token match.
    selenium.click( "xpath=(//span[contains(concat(' ', @class, ' '), ' x-tab-strip-text ')])[" + ( index + 1 ) + "]" );
    selenium.waitForPageToLoad( "30000" );
    sleep();
  }


  public
  void
  click( String name )
  {
    // The $= selector matches any input whose name ends with the given text, so "TimeTracker1"
    // also matches a name with a prefix in front of it.
    selenium.click( "css=input[name$=" + name + "]" );
    selenium.waitForPageToLoad( "30000" );
    sleep();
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


  public
  void
  openDocumentViaUrl( DocumentLink documentLink )
  {
    String documentUrl = url.toString() + "?show=" + documentLink.toString();
    selenium.open( documentUrl );
    selenium.waitForPageToLoad( "30000" );
    sleep();
  }


  public
  void
  logout()
  {
    String logoutUrl = url.toString() + "?cmd=logout";
    selenium.open( logoutUrl );
    selenium.waitForPageToLoad( "30000" );
    sleep();
  }
}
