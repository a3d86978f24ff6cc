/*
 * Builds the command string for an action class: a "java:" or "pico:" prefix followed by the fully
 * qualified class name, or a RuntimeException for unsupported classes.
 */
package com.cyteto.v20.application.action;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ServerComponent;

public class ActionUtils {

	
	public static final String actionCommand ( Class actionClass ) {
		
		// Checked in order, so a class that is both a GeneralAction and a component gets "java:",
		// for example "java:com.x.Foo".
		if (GeneralAction.class.isAssignableFrom ( actionClass )) {
			return "java:" + actionClass.getName();
		} else if (ApplicationComponent.class.isAssignableFrom ( actionClass )) {
			return "pico:" + actionClass.getName();
		} else if (ServerComponent.class.isAssignableFrom ( actionClass )) {
			return "pico:" + actionClass.getName();
		} else {
			throw new RuntimeException ( "Class '" + actionClass.getName()
					+ "' not supported for bsm action command" );
		}
		
	}

}
