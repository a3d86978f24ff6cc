/*
 * Creates Browser objects for the test scripts. For each one it starts a WebDriver of the
 * requested type, wraps it in a Selenium facade pointed at the host part of the application URL,
 * and hands the Config on to the Browser. assertTrue turns a failed check into a
 * TestAssertionFailed, and the logger is kept for scripts to report with.
 */
package com.cyteto.v20.webtest.gui4;

import com.cyteto.v20.webtest.BrowserType;
import com.cyteto.v20.webtest.TestAssertionFailed;
import com.opera.core.systems.OperaDriver;
import com.opera.core.systems.settings.OperaDriverSettings;
import com.thoughtworks.selenium.Selenium;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebDriver;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

/**
 * Gives every Browser a WebDriver of its own, as Browser.stop quits it; the drivers map stays empty.
 */
public class TestSystem
{
  private Logger logger;

  private Map< BrowserType, WebDriver > drivers =
    new HashMap< BrowserType, WebDriver >();

  private Config config;


  public
  TestSystem( Config config, Logger logger )
  {
    this.config = config;
    this.logger = logger;
  }


  public
  Browser
  createBrowser( BrowserType browserType, URL url )
  {
    final String baseUrl = url.getProtocol() + "://" + url.getHost() + ":"
      + ( url.getPort() == -1 ? url.getDefaultPort() : url.getPort() );

    final WebDriver driver = getDriver( browserType );
    final Selenium selenium = new WebDriverBackedSelenium( driver, baseUrl );

    return new Browser( browserType, selenium, url, config );
  }


  private
  WebDriver
  getDriver( BrowserType browserType )
  {
    WebDriver o = drivers.get( browserType );
    if( o == null )
    {
      try
      {
        if( browserType == BrowserType.CHROME )
        {
          // ChromeDriver reads this system property to find its executable, so the property is set
          // before construction.
          System.setProperty( "webdriver.chrome.driver", config.chromedriver );
          o = new ChromeDriver();
        }
        else if( browserType == BrowserType.IE )
        {
          o = new InternetExplorerDriver();
        }
        else if( browserType == BrowserType.OPERA )
        {
          OperaDriverSettings operaDriverSettings = new OperaDriverSettings();
          operaDriverSettings.setOperaLauncherBinary( config.operadriver );
          o = new OperaDriver( operaDriverSettings );
        }
        else
        {
          // Any type other than CHROME, IE and OPERA gets a FirefoxDriver.
          o = new FirefoxDriver();
        }
      }
      catch( Error e )
      {
        // A failed start is passed on and nothing is cached, so the next call retries.
        e.printStackTrace();
        // Only Error subclasses are printed here; runtime exceptions from a driver constructor
        // pass through without being printed.
        throw e;
      }
    }
    return o;
  }


  public
  void
  assertTrue( boolean testResult, String message )
      throws TestAssertionFailed
  {
    if( !testResult )
      throw new TestAssertionFailed( message );
  }


  public
  Logger
  getLogger()
  {
    return logger;
  }


  public
  Config
  getConfig()
  {
    return config;
  }
}
