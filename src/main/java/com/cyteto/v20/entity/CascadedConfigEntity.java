/*
 * A configuration entity that also exposes another entity as its parent.
 */
package com.cyteto.v20.entity;

public interface CascadedConfigEntity extends ConfigEntity {

	Entity getParent();
	
}
