/*
 * Empty interface: it declares no methods and serves only as a type.
 */
package com.cyteto.v20.gui;

public interface ListViewConfig {
	
}
