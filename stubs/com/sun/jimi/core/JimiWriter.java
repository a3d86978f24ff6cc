// Stand-in for the Jimi image library's com.sun.jimi.core.JimiWriter, which no registry serves; writing is done by javax.imageio.
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes one image of a MIME type to a file.
 */
public class JimiWriter {

	private final String mimeType;

	private JPGOptions options;

	private BufferedImage source;


	JimiWriter( String mimeType ) throws JimiException {
		if( !ImageIO.getImageWritersByMIMEType( mimeType ).hasNext() )
			throw new JimiException( "No writer for " + mimeType, null );
		this.mimeType = mimeType;
	}


	public void setOptions( JPGOptions options ) {
		this.options = options;
	}


	/**
	 * Draws the image into an RGB buffer; the image must be fully loaded.
	 */
	public void setSource( Image image ) {
		ImageObserver none = null;
		source = new BufferedImage( image.getWidth( none ), image.getHeight( none ), BufferedImage.TYPE_INT_RGB );
		source.createGraphics().drawImage( image, 0, 0, none );
	}


	public void putImage( String filename ) throws JimiException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType( mimeType );
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if( options != null && param.canWriteCompressed() ) {
			param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
			param.setCompressionQuality( options.getQuality() / 100f );
		}
		File file = new File( filename );
		file.delete();
		try( ImageOutputStream out = ImageIO.createImageOutputStream( file ) ) {
			writer.setOutput( out );
			writer.write( null, new IIOImage( source, null, null ), param );
		} catch( IOException ex ) {
			throw new JimiException( "Error writing " + filename, ex );
		} finally {
			writer.dispose();
		}
	}

}
