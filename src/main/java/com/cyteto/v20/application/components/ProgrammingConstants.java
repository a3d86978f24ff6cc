package com.cyteto.v20.application.components;

import java.util.List;

import org.picocontainer.Startable;

/**
 * POPSLEtries created in BSM are linked to
 * documents and thus store generic objects,
 * on the contrary programming-POPSLEtries enable
 * type-safe and comfortable use of special
 * constant values in code.
 * 
 * ProgrammingConstants are "manually" registered
 * in a special collection, so they can be viewed
 * in admin section.
 */
public interface ProgrammingConstants
	extends ServerComponent, RegisteredCollection, Startable
{

	/**
	 * Returns all constants of this kind; getDefault() returns the one used when none is chosen.
	 */
	List<? extends ProgrammingConstants> getAll();
	
	String getName();
	
	ProgrammingConstants getDefault();
	
}
