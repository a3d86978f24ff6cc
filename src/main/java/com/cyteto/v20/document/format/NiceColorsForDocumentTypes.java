/*
 * Gives each distinct value a background color chosen from NiceBackgroundColors by the hash code
 * of the value's string form, and caches one format per string until reload clears the cache.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.util.NiceBackgroundColors;

import java.util.HashMap;
import java.util.Map;

/**
 * Assign one nice color per document type
 * 
 */
public class NiceColorsForDocumentTypes extends ValueBasedFormatsImpl implements ServerComponent {

	
	private static final long serialVersionUID = 1L;
	
	
	private NiceBackgroundColors niceColors;
	
	
	/**
	 * Keyed by string form; it grows with every new value until reload.
	 */
	private Map<String,ValueBasedFormat> cache = new HashMap<String,ValueBasedFormat>();
	
	
	public NiceColorsForDocumentTypes( NiceBackgroundColors niceColors ) {
		this.niceColors = niceColors;
	}

	
	@Override
	public ValueBasedFormat evaluate( Value value, Map<String,Value> variables ) {
		// String concatenation turns a null value into "null", so it still gets a cache key and a
		// color.
		String name = "" + value;
		ValueBasedFormat format = cache.get( name );
		if ( format == null ) {
			format = new SimpleColorFormat( niceColors.get( name.hashCode() ) );
			cache.put( name, format );
		}
		return format;
	}
	
	
	@Override
	public void reload() {
		// Drop the cached formats
		cache.clear();
	}


}
