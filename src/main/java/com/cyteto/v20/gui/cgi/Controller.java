package com.cyteto.v20.gui.cgi;

/**
 * The controller can be added to a tag.
 * It listens to post, pre and action events.
 * The InteractiveTag has access to the events and can
 * create images and fields for the view.
 */
public interface Controller extends InteractiveTag {

    /**
     * Decides whether suffix should be handled as a preHandle
     */
    boolean isPreHandle( String suffix );
    
    /**
     * Decides whether suffix should be handled as an action
     */
    boolean isHandle( String suffix );
    
    /**
     * Decides whether suffix should be handled as a postHandle
     * (this is basically the same thing as isPreHandle)
     */
    boolean isPostHandle( String suffix );
    
    /**
     * Creates an image tag with id equal to suffix, src set to <code>src</code>
     * and onClick handler set to a click action on the image tag.
     */
    public String createImage( String src );
    
    /**
     * Similar to {@link #createImage(String)}, but sets the id to <code>suffix</code>.
     */
    public String createImage( String src, String suffix );
    
    /**
     * Use this method to create a click action inside a view.
     */
    public String createInputAction( String suffix );
    
    /**
     * Use this method to create a click action inside a view.
     */
    public String createHrefAction( String suffix );
    
    /**
     * Use this method to create a field inside a view.
     */
    public String createField( String idSuffix );
    
    
}
