package com.cyteto.v20.gui.cgi;

/**
 * An interactive tag should implement this interface, if it wants
 * to fiddle with the request before the controller without being
 * a controller itself.
 */
public interface ExtendedInteractiveTag {
    
    /**
     * The tag can do something with the request before the controller
     * of the tag does any processing.
     *
     * @param request the request
     */
    public void preHandle( Request request );
    
    /**
     * The tag can do something with the request after the controller
     * of the tag has done any processing.
     *
     * @param request the request
     */
    public void postHandle( Request request );
    
}
