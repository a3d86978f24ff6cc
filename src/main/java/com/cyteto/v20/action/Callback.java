/*
 * Single-method interface for code invoked later through callback().
 */
package com.cyteto.v20.action;

public interface Callback {
	
	public void callback();
	
}
