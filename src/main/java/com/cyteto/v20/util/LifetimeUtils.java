package com.cyteto.v20.util;

import com.cyteto.v20.util.collections.LifetimeMap;

public class LifetimeUtils {

	
	/**
	 * One shared static map for the whole program; every registration lands here.
	 */
	public static LifetimeMap<Object> objects = new LifetimeMap<>();
	
	
	/**
	 * Registers <code>lifetime</code> with <code>o</code> in {@link #objects}.
	 */
	public static void setLifetime( Object o, Object lifetime ) {
		objects.add( o, lifetime );
	}
	
}
