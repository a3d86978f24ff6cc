/*
 * A BuildNode that also reports the names of its submenus.
 */
package com.cyteto.v20.gui.topbar;

import com.cyteto.v20.build.BuildNode;

import java.util.Set;

public interface RibbonEntry extends BuildNode{
	
	Set<String> getSubmenus();
	
	
}
