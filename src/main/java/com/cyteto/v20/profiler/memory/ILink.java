/*
 * One step in a reference chain that can render its own name.
 */
package com.cyteto.v20.profiler.memory;

interface ILink {
	
	
	public String name();

	
}
