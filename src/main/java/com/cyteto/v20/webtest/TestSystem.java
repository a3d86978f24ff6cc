/*
 * Builds Selenium-backed Gui5Browser instances for the configured browser and URL, and macro
 * contexts preloaded with the configured login and password. createBrowser derives a base URL from
 * scheme, host and port and obtains a new WebDriver for the browser type. It wraps that driver in
 * WebDriverBackedSelenium and hands the result to Gui5Browser. Scripts call assertTrue to fail a
 * test with a message.
 */
package com.cyteto.v20.webtest;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.macro.Context;
import com.cyteto.v20.macro.Macro;
import com.cyteto.v20.webtest.gui5.Gui5Browser;
import com.opera.core.systems.OperaDriver;
import com.opera.core.systems.settings.OperaDriverSettings;
import com.thoughtworks.selenium.Selenium;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

public class TestSystem {

	/**
	 * Stays empty: every browser gets a driver of its own, as stopping a browser quits its driver.
	 */
	private Map<BrowserType, WebDriver> drivers = new HashMap<BrowserType, WebDriver>();
	private Config config;
	private Log log;


	public TestSystem(Config config, Log log) {
		this.config = config;
		this.log = log;
	}


	public Gui5Browser createBrowser( BrowserType browserType, URL url ) {

		String baseUrl = url.getProtocol()
				+ "://"
				+ url.getHost()
				+ ":"
				+ ( url.getPort() == -1 ? url.getDefaultPort() : url.getPort() );

		WebDriver driver = getDriver( browserType );

		Selenium selenium = new WebDriverBackedSelenium( driver, baseUrl );

		return new Gui5Browser( selenium, url, config );
	}


	private WebDriver getDriver( BrowserType browserType ) {
		Object o = drivers.get( browserType );
		if( o == null ) {
			// Only the Chrome and Opera executables are located under driverDir; the IE and
			// Firefox drivers are created without a path.
			File driverDir = new File( Fullname.fullname( config.driverDir ) );

			try {
				if( browserType == BrowserType.CHROME ) {
					// ChromeDriver reads its executable path from this JVM-wide system property,
					// so the property must be set before the constructor runs.
					System.setProperty(
							"webdriver.chrome.driver",
							new File( driverDir, config.chromedriver ).getAbsolutePath() );
					o = new ChromeDriver();

				} else if( browserType == BrowserType.IE ) {
					o = new InternetExplorerDriver();

				} else if( browserType == BrowserType.OPERA ) {
					OperaDriverSettings operaDriverSettings = new OperaDriverSettings();
					operaDriverSettings.setOperaLauncherBinary( new File( driverDir, config.operadriver ).getAbsolutePath() );
					o = new OperaDriver( operaDriverSettings );

				} else {
					o = new FirefoxDriver();
				}
				
			} catch( Error e ) {
				// Errors from driver construction are printed, then rethrown unchanged to the
				// caller.
				e.printStackTrace();
				throw e;
			}
		}

		return (WebDriver)o;
	}


	public void assertTrue( boolean testResult, String message ) throws TestAssertionFailed  {
		if( !testResult ) {
			throw new TestAssertionFailed( message );
		}
	}


	public Config getConfig() {
		return config;
	}


	public Gui5Browser createBrowser() {
		return createBrowser( config.browserType, config.url );
	}


	/**
	 * Each context gets the whole macro list, plus the configured login and password under the
	 * names "login" and "password".
	 */
	public Context createExecutionContext( Collection<Macro> macros ) {
		Context context = new Context( log, macros );

		context.setValue( "login", config.login );
		context.setValue( "password", config.password );

		return context;
	}


}
