/*
 * Clicks a fixed element id through the Browser's Selenium instance, then waits up to 30000 ms for
 * the page to load.
 */
package com.cyteto.v20.webtest.gui4;

import com.thoughtworks.selenium.Selenium;

public class Northbar
{
  private Browser browser;


  public
  Northbar( Browser browser )
  {
    this.browser = browser;
  }

  public
  void
  click( String button )
  {
    Selenium selenium = browser.getSelenium();
      
    selenium.click( "id=ext-gen187" );
    selenium.waitForPageToLoad( "30000" );
  }
}
