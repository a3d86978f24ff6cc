/*
 * Renders a plain HTML service page with the request URI, the server time, the installation status
 * and links to the admin wiki and back to the application. A `cmd=reload` parameter reloads the
 * installation before the status is read, so the page shows the reloaded state. While the status
 * is not OK, the page offers a "read more" link and a link that calls this page again with the
 * reload command.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.J;
import com.cyteto.v20.application.installation.Installation;
import com.cyteto.v20.application.installation.InstallationStatus;
import com.cyteto.v20.application.installation.StatusCode;
import com.cyteto.v20.util.HtmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet with information about the system status. Input mechanism can
 * supply commands to administrate the installation.
 */
public final class ServiceServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  public void doGet( HttpServletRequest request,
                     HttpServletResponse response )
      throws ServletException, IOException {
    String cmd = request.getParameter( "cmd" );
    // The reload runs before `getStatus` is called further down, so the status printed on this
    // same page is the reloaded one.
    if( J.equal( "reload", cmd ) ) {
      Installation.reload();
    }
    PrintWriter out = new PrintWriter( response.getOutputStream() );
    out.println( "<h1>Service mode</h1>" );
    String requestURI = request.getRequestURI();
    // The request URI comes from the client and is HTML-escaped before it is written into the
    // page.
    out.println( "Request URI: " + HtmlUtils.escapeHtml( requestURI ) );
    out.println( "<br>" );
    out.println( "Server time: " + new Date() );
    out.println( "<br>" );
    out.println( "Link to: <a href=\"wiki/admin\">Admin wiki</a>" );
    out.println( "<br>" );
    InstallationStatus status = Installation.getStatus();
    if( status != null ) {
      out.println( "<h2>Installation status</h2>" );
      out.println( status );
      out.println( "<br>" );
      // The wiki link is built from the enum constant's name, so each non-OK status code gets its
      // own page under `wiki/admin/status-`.
      if( status.getStatusCode() != StatusCode.OK ) {
        out.println( "<a href=\"wiki/admin/status-" +
                     status.getStatusCode().name() + "\">Read more</a>" );
      }
    }
    // The reload link appears only for a known, non-OK status, and it points back to this servlet
    // with `cmd=reload`.
    if( status != null && status.getStatusCode() != StatusCode.OK ) {
      out.println( "<br>" );
      out.println( "<a href=\"service?cmd=reload\" >Reload installation status</a>" );
    }
    out.println( "<br>" );
    out.println( "<a href=\"start\" >Return to application</a>" );
    // Closing flushes the buffered writer; without it, part of the page may never reach the
    // response.
    out.close();
  }

  @Override
  public void doPost( HttpServletRequest request,
                      HttpServletResponse response )
      throws ServletException, IOException {
    doGet( request, response );
  }

}
