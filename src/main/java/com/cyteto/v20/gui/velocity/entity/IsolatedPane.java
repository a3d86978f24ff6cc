package com.cyteto.v20.gui.velocity.entity;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.gui.cgi.html.Pane;

/**
 * A pane that can be given its own GUI runtime.
 */
public interface IsolatedPane extends Pane {

	
	/**
	 * Set the GUI runtime used by this pane
	 */
	void setGuiRuntime( GuiRuntime guiRuntime );
	
	
}
