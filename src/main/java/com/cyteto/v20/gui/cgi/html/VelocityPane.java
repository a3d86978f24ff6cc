/*
 * Renders one Velocity template against a context supplied by the caller. The template is loaded
 * once in the constructor, so a missing or unparsable template fails there. Each show writes the
 * current request and response into that same context, overwriting earlier ones, and merges the
 * result into the runtime's output.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class VelocityPane extends PaneImpl {

	private VelocityContext context;
	private Template template;
	
	public VelocityPane( VelocityContext context, String templateName, VelocityEngine velocityEngine ) throws ResourceNotFoundException, ParseErrorException, Exception {
		this.context = context;
		template = velocityEngine.getTemplate( templateName );
	}
		
	
	public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
			throws GuiRuntimeException {
		
		// These puts change the caller's context object and stay in it after rendering.
		this.context.put( "request", guiRuntime.getBSMRequestFacade().getServletRequest() );
		this.context.put( "response", guiRuntime.getServletResponse() );

		try {
			template.merge( this.context, guiRuntime.getOut() );
		} catch (Exception e) {
			// A merge failure is logged and then rethrown wrapped in a GuiRuntimeException, so the
			// caller sees it.
			Logger.getLogger("bsm").error( e.getMessage(), e );
			throw new GuiRuntimeException( e );
		}
		
		
		
	}


} // VelocityPane
