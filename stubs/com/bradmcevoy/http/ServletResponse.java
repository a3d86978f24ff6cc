// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/** A response written to a servlet response. */
public class ServletResponse implements Response {

    private final HttpServletResponse response;

    public ServletResponse( HttpServletResponse response ) {
        this.response = response;
    }

    @Override
    public void setStatus( int status ) {
        response.setStatus( status );
    }

    @Override
    public void setHeader( String name, String value ) {
        response.setHeader( name, value );
    }

    @Override
    public void setContentType( String contentType ) {
        response.setContentType( contentType );
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }

}
