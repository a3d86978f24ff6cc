package com.cyteto.v20.gui.list;

/**
 * Component containing several ListView instances.
 * 
 */
public interface Lists 
{
	
}
