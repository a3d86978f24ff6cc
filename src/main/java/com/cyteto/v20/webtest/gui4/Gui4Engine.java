/*
 * Adapts the script engine operations to a Gui4Browser. Document creation, login and logoff are
 * passed on to the browser, and each reports Result.ok() once the browser call returns. translate
 * returns text fetched through the browser instead.
 */
package com.cyteto.v20.webtest.gui4;

import com.cyteto.v20.webtest.gui4.script.AbstractTestEngine;
import com.cyteto.v20.webtest.gui4.script.Result;
import com.cyteto.v20.webtest.gui4.script.Script;
import com.cyteto.v20.webtest.gui4.script.SessionInfo;
import com.cyteto.v20.webtest.gui4.script.Step;

public class Gui4Engine extends AbstractTestEngine
{
  private Gui4Browser browser;

  private com.cyteto.v20.webtest.Config config;


  public
  Gui4Engine( Gui4Browser browser, com.cyteto.v20.webtest.Config config )
  {
    this.browser = browser;
    this.config = config;
  }
  

  @Override
  public
  Result
  createDocument( String documentTypeLocal )
  {
    browser.createDocument( documentTypeLocal );
    
    return Result.ok();
  }


  @Override
  public
  Result
  fieldAction( Step step )
  {
    return (Result)Script.unfinished();
  }


  @Override
  public
  Result
  save( Step step )
  {
    return (Result)Script.unfinished();
  }


  @Override
  public
  Result
  setFieldValue( String name, String value )
  {
    return (Result)Script.unfinished();
  }


  @Override
  public
  Result
  login( Step step, String login, String password )
  {
    browser.login( login, password );
    
    return Result.ok();
  }


  @Override
  public
  Result
  logoff( Step step )
  {
    browser.logout();
    
    return Result.ok();
  }


  @Override
  public
  SessionInfo
  getSessionInfo()
  {
    SessionInfo info = new SessionInfo();
    
    return (SessionInfo)Script.unfinished();
  }


  @Override
  public
  String
  getFieldValue( String fieldName )
  {
    Script.unfinished();
    return null;
  }


  @Override
  public
  String
  translate( String category, String caption )
  {
    // The translation is the response text of an AJAX request, made from within the page, to a
    // relative url built from category and caption.
    return browser.getAjax(
      "translate&category=" + category + "&caption=" + caption );
  }
}
