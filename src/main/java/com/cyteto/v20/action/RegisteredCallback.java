/*
 * Callback that can also render itself as a string through format().
 */
package com.cyteto.v20.action;

public interface RegisteredCallback extends Callback {

	public String format();
	
}
