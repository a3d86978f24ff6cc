/*
 * Adds editing to a format list: adding, removing by index, counting, clearing, and a separately
 * held default format.
 */
package com.cyteto.v20.document.format;

import java.util.List;

public interface MutableValueBasedFormats extends ValueBasedFormats {

	
	void add( ValueBasedFormat format );
	
	
	void addAll( List<ValueBasedFormat> formats );
	
	
	void remove( int num );
	
	
	int size();
	
	
	void clear();
	
	
	ValueBasedFormat getDefaultFormat();

	
	void setDefaultFormat( ValueBasedFormat defaultFormat );
	
	
}
