/*
 * Runs sample GUI test scenarios against a local application. The constructor takes the TestSystem
 * from the context map, supplies a default application URL when none is configured, and then runs
 * one of three scenarios. test1 checks the login and logout pages with assertions. test2 and test3
 * log in, click or open documents by URL, and log out. Each scenario creates its own Browser
 * through the TestSystem and stops it at the end.
 */
package com.cyteto.v20.webtest.gui4;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.webtest.BrowserType;
import com.cyteto.v20.webtest.TestAssertionFailed;
import com.thoughtworks.selenium.Selenium;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class Sample
{
  public
  Sample( Map< ?, ? > context )
      throws InterruptedException
  {
    // The context must hold the TestSystem under "system"; without it, system is null and
    // getConfig throws a NullPointerException.
    TestSystem system = (TestSystem)context.get( "system" );
    Config config = system.getConfig();

    if( config.url == null )
    {
      try
      {
        // The literal is well formed, so the empty catch only satisfies the checked exception.
        config.url = new URL( "http://localhost:8080/projectile/start" );
      }
      catch( MalformedURLException e )
      {
      }
    }

    // Only test3 runs with this value; set it to 1 or 2 to run the other scenarios.
    int test = 3;

    if( test == 1 )
    {
      test1( system );
    }
    else if( test == 2 )
    {
      test2( system );
    }
    else if( test == 3 )
    {
      test3( system );
    }
  }


  private
  void
  test1( TestSystem system )
  {
    Config config = system.getConfig();

    String login = config.login;
    String password = config.password;
    URL url = config.url;
    BrowserType browserType = config.browserType;

    Browser browser = null;
    try
    {
      browser = system.createBrowser( browserType, url );

      browser.reload();
      system.assertTrue( browser.isTextPresent( "Please log in" ),
        "Is login page" );

      // Empty credentials are expected to fail, with a "Wrong password" text shown on the page.
      browser.login( "", "" );
      system.assertTrue(
        browser.isTextPresent( "Wrong password" ), "Login has not failed without login/password" );

      browser.login( login, password );

      system.assertTrue( !browser.isTextPresent( "Please log in" ),
        "Login was not succesful" );

      Northbar northbar = browser.getNorthbar();
      northbar.click( "Abmelden" );

      // Passes only when the logged-out text is present.
      system.assertTrue(
        browser.isTextPresent( "Application was correctly logged out" ), "Logout was not succesful" );
      // The remaining steps call Selenium directly: they click the first tab label, then an input
      // whose name ends in TimeTracker1, then a fixed element id.
      Selenium selenium = browser.getSelenium();
      
      selenium.click( "css=span.x-tab-strip-text" );
      selenium.waitForPageToLoad( "30000" );
      
      selenium.click( "css=input[name$=TimeTracker1]" );
      selenium.waitForPageToLoad( "30000" );

      selenium.click( "id=ext-gen187" );
      selenium.waitForPageToLoad( "30000" );
    }
    catch( TestAssertionFailed ex )
    {
      // Only assertion failures are logged here; other exceptions leave the method after the
      // finally block.
      system.getLogger().fatal( ex );
    }
    finally
    {
      // Stop runs also when an assertion fails, so the browser is closed.
      if( browser != null )
      {
        browser.stop();
      }
    }
  }


  private
  void
  test2( TestSystem system )
  {
    Config config = system.getConfig();
    
    String login = config.login;
    String password = config.password;
    BrowserType browserType = config.browserType;
    URL url = config.url;
    
    Browser browser = system.createBrowser( browserType, url );
    
    browser.reload();
    browser.login( login, password );
    
    // Index 0 is the first tab, as Browser.clickTab adds one for XPath.
    browser.clickTab( 0 );
    
    browser.click( "TimeTracker1" );
    
    // The link text is appended as the show parameter of the application URL.
    browser.openDocumentViaUrl( new DocumentLink( "Default", "Project", new Value("1") ) );
    
    browser.logout();
    
    browser.stop();
  }
  
  private void
  test3( TestSystem system )
  {
    Config config = system.getConfig();
    
    String login = config.login;
    String password = config.password;
    BrowserType browserType = config.browserType;
    URL url = config.url;
    
    Browser browser = system.createBrowser( browserType, url );
    
    browser.reload();
    browser.login( login, password );
    
    // Opens four documents in turn, each built with value 1, through the show query parameter.
    browser.openDocumentViaUrl( new DocumentLink( "Default", "Project", new Value( "1" ) ) );
    
    browser.openDocumentViaUrl( new DocumentLink( "Default", "Customer", new Value( "1" ) ) );
    
    browser.openDocumentViaUrl( new DocumentLink( "Default", "Contact", new Value( "1" ) ) );
    
    browser.openDocumentViaUrl( new DocumentLink( "Default", "Process", new Value( "1" ) ) );
    
    browser.logout();
    
    browser.stop();
  }
}
