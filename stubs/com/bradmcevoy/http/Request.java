// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.InputStream;

/** An incoming request. */
public interface Request {

    String getMethod();

    /** The request path, without query string. */
    String getAbsolutePath();

    String getHeader( String name );

    InputStream getInputStream() throws IOException;

}
