package com.cyteto.v20.entity.base;

/**
 * Data holder that names the holder it cascades from.
 */
public interface CascadedNamedDataSupport extends NamedDataSupport {

	NamedDataSupport getParent();
	
}
