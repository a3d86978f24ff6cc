/*
 * Declares one operation: selecting a tab by its index.
 */
package com.cyteto.v20.gui.view;

public interface LazyTabs {


	void select( int tabIndex );


}
