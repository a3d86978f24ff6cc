/*
 * Turns an Apache HttpClient response or a servlet request into readable lines for debugging, and
 * finds or creates servlet cookies. Each dump overload that returns a String builds a StringList
 * with a newline and delegates to the overload that appends to a given StringList. Both dumps read
 * the message body, so a body stream that cannot be repeated is consumed; read failures are logged
 * through BsmLogger and the dump keeps the lines already added.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * HTTP utility methods
 */
public class HttpUtils {

    // =========================================================================

    /**
     * Print HTTP response in human readable form.
     *
     * @param response HTTP response
     * @return human readable form
     */
    public static String dump( HttpResponse response ) {
        com.cyteto.v20.util.StringList out = new com.cyteto.v20.util.StringList( "\n" );
        dump( response, out );
        return out.toString();
    }

    // =========================================================================

    /**
     * Print HTTP response in human readable form.
     *
     * @param response HTTP response
     * @param out Print here
     */
    public static void dump( HttpResponse response, com.cyteto.v20.util.StringList out ) {

        out.add( "Status code: " + response.getStatusLine().getStatusCode() );
        out.add( "Protocol version: " + response.getProtocolVersion() );
        out.add( "Status line: " + response.getStatusLine() );
        out.add( "Headers" );

        for ( Header header : response.getAllHeaders() ) {
            out.add( "" + header );
        }

        // Without an entity there is nothing to read; otherwise the content length is negative
        // when unknown.
        HttpEntity entity = response.getEntity();
        if ( entity == null ) {
            out.add( "No content" );
        } else {
            out.add( "Content lenght: " + entity.getContentLength() );
            out.add( "Content encoding: " + entity.getContentEncoding() );
            out.add( "Content type: " + entity.getContentType() );

            out.add( "Content" );
            try {
                // Reading the content consumes the entity's stream unless the entity is
                // repeatable, so the response body may not be readable again afterwards.
                out.add( FileUtils.getText( entity.getContent() ) );
            } catch (IOException ex) {
                BsmLogger.log( ex );
            }


        }
    } // dump

    // =========================================================================

    /**
     * Print HTTP request in human readable form.
     *
     * @param request HTTP request
     * @return human readable form
     */
    public static String dump( ServletRequest request ) {
        com.cyteto.v20.util.StringList out = new com.cyteto.v20.util.StringList( "\n" );
        dump( request, out );
        return out.toString();
    }

    // =========================================================================

    /**
     * Print HTTP request in human readable form.
     *
     * @param request HTTP request
     * @param out human readable form
     */
    public static void dump( ServletRequest request, com.cyteto.v20.util.StringList out ) {

        // client
        String remoteIpAddress = request.getRemoteAddr();
        String remoteHost = request.getRemoteHost();
        int remotePort = request.getRemotePort();

        out.add( "Remote Address : " + remoteIpAddress );
        out.add( "Remote Host    : " + remoteHost );
        out.add( "Remote Port    : " + remotePort );
        out.add( "" );

        // Only HTTP requests have a method, URL and headers; any other request type just prints
        // its class.
        if ( request instanceof HttpServletRequest ) {

            HttpServletRequest http = (HttpServletRequest) request;

            out.add( "Method      : " + http.getMethod() );
            out.add( "Request URL : " + http.getRequestURL() );
            out.add( "Request URI : " + http.getRequestURI() );
            out.add( "" );

            // headers
            out.add( "Headers" );
            // Only the first value of each header name is shown, since getHeader returns a single
            // value.
            Enumeration<?> headerNames = http.getHeaderNames();
            while ( headerNames.hasMoreElements() ) {
                String headerName = (String) headerNames.nextElement();
                out.add( "  " + headerName  + " = " + http.getHeader( headerName ) );
            }

        } else {
            out.add( "Request of type: " + request.getClass() );
        }

        out.add( "" );
        out.add( "Parameters" );

        // parameters
        Enumeration<?> names = request.getParameterNames();
        while ( names.hasMoreElements() ) {
            String name = (String) names.nextElement();
            out.add( "  " + name );
            // Names from getParameterNames always have at least one value, so values is not null
            // here.
            String[] values = request.getParameterValues( name );
            for ( String value : values ) {
                out.add( "    " + value );
            }
        }

        // attributes
        out.add( "" );
        out.add( "Attributes" );
        Enumeration<?> attributeNames = request.getAttributeNames();
        while ( attributeNames.hasMoreElements() ) {
            String name = (String) attributeNames.nextElement();
            Object attribute = request.getAttribute( name );
            out.add( "  " + name + " = " + attribute );
        }

        try {
            // The body is decoded as UTF-8 whatever the request encoding. For a form POST the
            // container may already have consumed the body to build the parameters above, leaving
            // this section empty; after the dump the servlet can no longer read the body.
            BufferedReader reader = new BufferedReader( new InputStreamReader( request.getInputStream(), "utf-8" ) );
            StringWriter content = new StringWriter();
            FileUtils.pipe( reader, content );
            out.add( "" );
            out.add( "Content" );
            out.add( content.toString() );
        } catch (IOException ex) {
            BsmLogger.log( ex );
        }
        
    } // dump

    // =========================================================================

    public static Cookie findCookie( HttpServletRequest request, String path, String name ) {
        
        // Returns the first cookie whose name passes J.equal with name; when J.notEmpty(path)
        // holds, its path must also pass J.equal with path, otherwise path is ignored. Returns
        // null when no cookie matches.
        for ( Cookie cookie : J.iterable( request.getCookies() ) ) {
            
            boolean match = false;
            
            if ( J.equal( name, cookie.getName() ) ) {
                match = true;
                if ( J.notEmpty( path ) ) {
                    if ( !J.equal( cookie.getPath(), path ) ) {
                        match = false;
                    }
                }
            }
            
            if ( match ) return cookie;
        }
        
        return null;
        
    } // findCookie

    // =========================================================================
    
    public static Cookie createCookie( String path, String name, String value ) {
        // Only name, value and path are set, so the cookie keeps the servlet default max age of -1
        // and lasts for the browser session; Cookie rejects an invalid name with
        // IllegalArgumentException.
        Cookie cookie = new Cookie( name, value );
        cookie.setPath( path );
        return cookie;
    } // createCookie
    
    // =========================================================================

} // HttpUtils
