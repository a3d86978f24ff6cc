package com.cyteto.v20.util.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image from the header of its data, for the formats javax.imageio knows
 * (JPEG, PNG, GIF, BMP...).
 */
public class ImageInfo {

    private InputStream in;

    private int width = -1;

    private int height = -1;


    public void setInput( InputStream in ) {
        this.in = in;
    }


    /**
     * Reads the input; false if its format is unknown or the data cannot be read.
     */
    public boolean check() throws IOException {
        ImageInputStream stream = ImageIO.createImageInputStream( in );
        if( stream == null )
            return false;
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders( stream );
            if( !readers.hasNext() )
                return false;
            ImageReader reader = readers.next();
            try {
                reader.setInput( stream );
                width = reader.getWidth( 0 );
                height = reader.getHeight( 0 );
                return true;
            } catch( IOException ex ) {
                return false;
            } finally {
                reader.dispose();
            }
        } finally {
            stream.close();
        }
    }


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }

}
