/*
 * Single callback that renders a menu entry together with a caller-supplied attachment object.
 */
package com.cyteto.v20.gui;

public interface MenuEntryRenderer {
	
	public void render (MenuEntry menuEntry, Object attachment);

}
