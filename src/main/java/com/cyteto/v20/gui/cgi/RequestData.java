/*
 * Wraps one servlet request/response pair as the GuiRuntime that GUI entities render into. The
 * constructor wraps the request with a size limit, makes sure a session exists, and pre-encodes
 * the request URL and URI. commitResponse sets the headers, lets the entity write through getOut,
 * and closes the writer. The writer and the template manager are created lazily and cached for the
 * rest of the request.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.base.RequestSizeException;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;

public class RequestData implements GuiRuntime {

	private Request request;
	private HttpServletResponse httpServletResponse;
	private HttpSession session;
	private String encodedURI;
	private String encodedURL;
	private PrintWriter out;
	private WebBasedApplication application;
	private GuiLevel guiLevel;
	private TemplateManager templateManager;

	public RequestData(
		WebBasedApplication application,
		HttpServletRequest req,
		HttpServletResponse res,
		long maxRequestSize,
		GuiLevel guiLevel)
	{
		this.application = application;
		this.guiLevel = guiLevel;

		this.httpServletResponse = res;
		this.request = new Request(req, maxRequestSize);
		// getSession(true) creates a session if none exists, so getSession() never returns null
		// for this object.
		this.session = req.getSession(true);
		// encodeURL may add a session id for clients without cookies, so links built from these
		// strings keep the session.
		this.encodedURL = httpServletResponse.encodeURL(request.
			getServletRequest().getRequestURL().toString());
		this.encodedURI = httpServletResponse.encodeURL(
			request.getServletRequest().getRequestURI());
	}

	public ServletOutputStream getServletOutputStream()
			throws GuiRuntimeException {

		ServletOutputStream out = null;
		try {
			// Under the servlet API a response can hand out either this stream or a writer, not
			// both, so this method and getOut must not both be used on one response.
			out = httpServletResponse.getOutputStream();
		}
		catch (IOException e) {
			throw new GuiRuntimeException(e);
		}
		return out;
	}

	public HttpSession getSession() {

		return session;
	}

	public String getEncodedURL() {

		return encodedURL;
	}

	public String getEncodedURI() {

		return encodedURI;
	}

	public void commitResponse(
		GuiEntity guiEntity, String applicationName, boolean supportGui4 )
		throws GuiRuntimeException
	{
		// disable caching
		httpServletResponse.setHeader("Cache-Control", "no-store");
		httpServletResponse.setContentType("text/html");

		guiEntity.show(this, null, null, supportGui4 );
		// Closing the writer flushes the rendered page; after this, nothing more can be written to
		// the response.
		getOut().close();
	}

	public Request getBSMRequestFacade() {

		return request;
	}

	public HttpServletResponse getServletResponse() {

		return httpServletResponse;
	}

	public String getFileServletPath() {

		// Built from the context path plus "/startFile" and passed through encodeURL like the
		// other URLs.
		return httpServletResponse.encodeURL( request.getServletRequest().
			getContextPath() + "/" + "startFile" );
	}

	public void checkRequestValidity() throws RequestSizeException {

		request.checkRequestValidity();
	}

	public PrintWriter getOut() {

		if (out == null) {
			try {
				// Created only once per request; on an IOException the error is logged and null is
				// returned, so callers receive no writer.
				out = new PrintWriter(httpServletResponse.getWriter());
			}
			catch (IOException ex) {
				Server.getServer().log(ex);
			}
		}
		return out;
	}

	public void addCookie(Cookie cookie) {

		httpServletResponse.addCookie(cookie);
	}

	public WebBasedApplication getApplication() {
		return this.application;
	}

	public GuiLevel getGuiLevel() {
		return this.guiLevel;
	}

	public boolean isGui3() {
		return guiLevel == GuiLevel.THREE;
	}


	public boolean isGui4() {
		return guiLevel == GuiLevel.FOUR;
	}

	public Template getTemplate(String name) throws GuiRuntimeException {
		return getTemplateManager().get(name, getGuiLevel());
	}

	public TemplateManager getTemplateManager() {
		if (templateManager == null) {
			// Fetched on first use through TemplateManager.getInstance and reused for every later
			// getTemplate call.
			templateManager = TemplateManager.getInstance(application);
		}
		return templateManager;
	}
}
