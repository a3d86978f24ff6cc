/*
 * A subtype of Entity for configuration entities; it declares no members of its own.
 */
package com.cyteto.v20.entity;

public interface ConfigEntity extends Entity {
	
}
