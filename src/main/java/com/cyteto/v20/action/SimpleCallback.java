/*
 * Callback taking one string value, separate from the no-argument Callback.
 */
package com.cyteto.v20.action;

public interface SimpleCallback {

    public void callback( String value );
	
}
