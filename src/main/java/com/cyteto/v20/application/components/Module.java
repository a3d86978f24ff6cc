/*
 * Describes a module, whose only contract is getName.
 */
package com.cyteto.v20.application.components;

public interface Module
{

	String getName();
	
}
