/*
 * Contract the Registry uses to load at construction and save changed paths.
 */
package com.cyteto.v20.util;

public interface RegistryPersister {
	public void save( Registry registry, String path );
	public void load( Registry registry );
}
