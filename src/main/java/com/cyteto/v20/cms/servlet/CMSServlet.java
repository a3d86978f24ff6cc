/*
 * Serves one CMS page per request. GET is forwarded to POST, which looks up the web application
 * for the request, gets its CMSManager component, reads the site id "s" and the page id "p" from
 * the request, and hands the site, the page and a writer to the manager's page renderer. If there
 * is no application or no CMSManager, a short HTML message is written instead and nothing is
 * rendered.
 */
package com.cyteto.v20.cms.servlet;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.cms.CMSManager;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.cms.Site;
import com.cyteto.v20.gui.cgi.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMSServlet
	extends HttpServlet
	implements SingleThreadModel {
	
	
	private static final long serialVersionUID = -2404796926188154927L;
	
	
	public static final String SERVLET_NAME = "startCMS";



	public CMSServlet() {
		
	}
	
		
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException {		
	
		// GET and POST behave the same, so a link's query parameters and a form's fields reach one
		// code path.
		doPost(req, res);
		
	}		


	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		// A null result means no application is bound to this request, and the method stops before
		// calling getComponentOfType on null.
		WebBasedApplication application = WebBasedApplication.getInstance(req, null);
		if (application == null) {
			res.setContentType("text/html");
			PrintWriter w = res.getWriter();
			w.write("<br><br>No valid session has been identified. Please log in.");
			w.close();
			return;
		}

		CMSManager cmsManager = application.getComponentOfType(CMSManager.class);
		if (cmsManager == null) {
			res.setContentType("text/html");
			PrintWriter w = res.getWriter();
			w.write("<br><br>CMS Manager not available.");
			w.close();
			return;
		}

		Request request = new Request(req, Long.MAX_VALUE);
		
		if (application.getBrowserClass() != 1) {
			res.setHeader("Pragma", "no-cache");
		}

		String siteId = request.get("s");
		String pageId = request.get("p");

		OutputStream sout = res.getOutputStream();
		PrintWriter pout = new PrintWriter(sout);

		// Either id is null when its parameter is missing from the request, and CMSManager alone
		// decides what getSite and getPage return then.
		Site site = cmsManager.getSite(siteId);
		Page page = cmsManager.getPage(pageId);

		cmsManager.getPageRenderer().render(site, page, pout);
		
		// The PrintWriter buffers the rendered text, so it must be flushed into the servlet stream
		// before that stream is closed, or the buffered output would never reach the client.
		pout.flush();

		sout.close();

	}


}
