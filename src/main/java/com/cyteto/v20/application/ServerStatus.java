/*
 * Writes a plain-text status report of the document cache to a servlet response or a writer, and
 * only for logged-in users with administrative access. The report comes from DataCache when
 * SqlDatastore2 is active and from DocumentPool otherwise.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.cache.data.DataCache;
import com.cyteto.v20.datastore.SqlDatastore2;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class ServerStatus
{


  /**
   * Writes the server status as plain text to the response
   */
  public static void status( HttpServletResponse res, Application application ) throws IOException
  {
    res.setContentType( "text/plain" );
    PrintWriter out = res.getWriter();
    status( out, application );
  }


  public static void status( PrintWriter out, Application application )
  {
    // A null application is treated like a logged-out one, and each refusal is written as a
    // one-line message in place of the report.
    if ( application == null || !application.isLoggedIn() )
    {
      out.println( "Not logged in." );
    }
    else
    {
      if ( !application.getUser().getAdministrativeAccess() )
      {
        out.println( "Need administrative access." );
      }
      else
      {
        status( out );
      }
    }
  }


  /**
   * Performs no access check of its own; the two-argument overload does that.
   */
  public static void status( PrintWriter out )
  {
    if ( SqlDatastore2.isActive() )
    {
      DataCache.status( out );
    }
    else
    {
      com.cyteto.v20.cache.DocumentPool.status( out );
    }
  }


}
