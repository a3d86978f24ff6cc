/*
 * A token that points to an image by one of three sources: a URL, a filename or an in-memory
 * java.awt.Image. Each constructor sets only its own source, so the other two getters return null.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.Token;

import java.net.URL;

/**
 * An image.
 *
 */
public class Image extends Token {


    private java.awt.Image image;
    private String filename;
    private URL url;

    public Image ( URL url ) {
        this.url = url;
    }

    public Image ( String filename ) {
        this.filename = filename;
    }


    public Image ( java.awt.Image image ) {
        this.image = image;
    }


    public java.awt.Image getImage () {
        return image;
    }


    public String getFilename () {
        return filename;
    }



    public URL getUrl () {
        return url;
    }

}
