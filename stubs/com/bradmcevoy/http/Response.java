// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.OutputStream;

/** An outgoing response. */
public interface Response {

    void setStatus( int status );

    void setHeader( String name, String value );

    void setContentType( String contentType );

    OutputStream getOutputStream() throws IOException;

}
