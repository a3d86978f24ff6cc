/*
 * Holds the application's base URL. It is either read from the `application.url` file that
 * `Fullname` resolves, or taken from a request and, on request, written to that file for later
 * use. Failures are only logged, so callers check `isNull` before using `getURL`.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.lang.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

public class ServletAddress implements Nullable {
  
  
  private URL url;
  
  
  public ServletAddress() {
    // Try to open file with from application home folder
    File file = new File( Fullname.fullname( "application.url" ) );
    if( file.exists() ) {
      try {
        // The whole file content is parsed as a URL. Any error is logged and leaves `url` null.
        url = new URL( FileUtils.readFile( file ).toString() );
      }
      catch( Exception ex ) {
        BSM.getLogger().fatal( "Error loading application URL from file " + file, ex );
      }
    }
  }
  
  
  public ServletAddress( HttpServletRequest request, boolean persist ) {
    try {
      // `getRequestURL` has no query string, so only the scheme, host, port and path are kept and
      // persisted.
      String requestURL = request.getRequestURL().toString();
      url = new URL( requestURL );
      if( persist ) {
        PrintWriter out = new PrintWriter(
            new File( Fullname.fullname( "application.url" ) ) );
        out.println( url.toString() );
        out.close();
      }
    }
    catch( MalformedURLException ex ) {
      BSM.getLogger().fatal( "Error parsing URL from request", ex );
    }
    catch( FileNotFoundException ex ) {
      BSM.getLogger().fatal( "Error persisting application url", ex );
    }
  }
  
  
  @Override
  public boolean isNull() {
    // True when neither constructor managed to produce a URL.
    return url == null;
  }
  
  
  public URL getURL() {
    return url;
  }
  
  
}
