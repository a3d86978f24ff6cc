/*
 * Gives a GUI entity access to everything one request needs: the request facade, servlet response,
 * session, cookies, encoded URLs, output writer, application, GUI level and templates.
 * InteractiveGuiEntity.show writes through getOut, reads getEncodedURI and getGuiLevel, and hands
 * the runtime itself to the template.
 */
package com.cyteto.bsm.webgui.runtime;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.base.RequestSizeException;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;

import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;

public interface GuiRuntime {

  /**
   * Takes the same entity, template version and gui4 flag that GuiEntity.show receives.
   */
  public void commitResponse(GuiEntity guiEntity, String templateVersion, boolean isGui4) throws GuiRuntimeException;

  public Request getBSMRequestFacade();

  public HttpServletResponse getServletResponse();
  
  public HttpSession getSession();

  public String getFileServletPath();

  public String getEncodedURL();

  public String getEncodedURI();

  public ServletOutputStream getServletOutputStream() throws GuiRuntimeException;

  public void checkRequestValidity() throws RequestSizeException;

  public PrintWriter getOut();

  public void addCookie(Cookie cookie);

  public Application getApplication();

  public GuiLevel getGuiLevel();

  public boolean isGui3();

  public boolean isGui4();

  public Template getTemplate(String templateName) throws GuiRuntimeException;
  
  public TemplateManager getTemplateManager();
  
}
