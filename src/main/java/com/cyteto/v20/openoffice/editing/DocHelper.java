/*
 * Loads a file as an office component through a desktop: the constructor turns the file into a
 * file URI once, and getOOComponent opens it in a new frame with no load properties.
 */
package com.cyteto.v20.openoffice.editing;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import java.io.File;

public class DocHelper {
	
	private String loadUrl;

	public DocHelper( File file ) {
		
		loadUrl = file.toPath().toUri().toString();
		
	}
	
	
	public XComponent getOOComponent( XDesktop xDesktop ) throws Exception {
		
        XComponentLoader xCompLoader = UnoRuntime.queryInterface( XComponentLoader.class, xDesktop );
		
		return xCompLoader.loadComponentFromURL( loadUrl, "_blank", 0, new PropertyValue[0] );
		
	}
	
	
	public XTextDocument getTextDocument( XComponent xComponent ) throws Exception {
		
		// queryInterface returns null when the component is not a text document.
		return UnoRuntime.queryInterface( XTextDocument.class, xComponent );
		
	}

}
