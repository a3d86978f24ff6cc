// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/** A request read from a servlet request. */
public class ServletRequest implements Request {

    private final HttpServletRequest request;

    public ServletRequest( HttpServletRequest request ) {
        this.request = request;
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public String getAbsolutePath() {
        return request.getRequestURI();
    }

    @Override
    public String getHeader( String name ) {
        return request.getHeader( name );
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return request.getInputStream();
    }

}
