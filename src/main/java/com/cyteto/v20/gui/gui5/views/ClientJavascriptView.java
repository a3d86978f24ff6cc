package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Value;

import java.util.Map;

/**
 * A View that uses a client side javascript component (an actual DOM element)
 * to display itself.
 * 
 *
 */
public interface ClientJavascriptView {

	/**
	 * Gets the base class for the client side javascript object created
	 * to represent the view.
	 * 
	 * @return see above
	 */
	String getJavascriptBaseClass();
	
	/**
	 * Sets the base class for the client side javascript object created
	 * to represent the view.
	 */
	void setJavascriptBaseClass( String baseClass );
	
	/**
	 * Returns a map of configuration parameters that are to be passed
	 * to the javascript object to be created. 
	 * 
	 * @return Map of name value pairs
	 */
	Map<String,Object> getJavascriptConfig();
	
	/**
	 * Only used internally to store configuration properties while
	 * simultaneously updating the map returned by {@link #getJavascriptConfig()}.
	 * 
	 * @param name Name of property
	 * @param value The value
	 */
	void setJavascriptProperty( String name, Value value );
	
}
