/*
 * An isolated pane entity whose renderDirect renders it inside a caller-supplied parent Velocity
 * context, with no extra argument passed to show.
 */
package com.cyteto.v20.gui.velocity.entity;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.cgi.ServletApplication;

import org.apache.velocity.VelocityContext;

public final class DirectRenderingIsolatedGuiEntity extends IsolatedPaneGuiEntity {


	public DirectRenderingIsolatedGuiEntity( ServletApplication application, String templateType, byte performingOrder ) {

		super( templateType, application, performingOrder );

	}


	// Use with care!!
	public void renderDirect( GuiRuntime guiRuntime, VelocityContext parentContext, boolean supportGui4 ) throws GuiRuntimeException {

		// Each call layers the inherited contextData over parentContext in a new context, so names
		// missing from contextData are looked up in the parent.
		show( guiRuntime, new VelocityContext( contextData, parentContext ), null, supportGui4 );

	}

}
