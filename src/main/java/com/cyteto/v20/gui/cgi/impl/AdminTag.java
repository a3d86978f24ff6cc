/*
 * Renders an administration panel made of a caption, a command text field and an OK image button.
 * Field names carry the "Id_" prefix, the tag id and a suffix. handle copies the submitted
 * AdminCommand parameter of this id into the field. postHandle then sends the field's text to
 * performAdminCommand when the OK button of the same id was submitted.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.ExtendedInteractiveTag;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;

import java.util.Iterator;

import org.apache.velocity.VelocityContext;

/**
 * <p>Administration panel</p>
 *
 */

public class AdminTag extends PaneImpl
		implements InteractiveTag, ExtendedInteractiveTag, ApplicationComponent {

	// **********************************************************************

	protected ServletApplication application;
	/**
	 * Compared with the part of each parameter name between "Id_" and the first dot; widget names
	 * take its value at construction time.
	 */
	public String id;
	public Textfield commandField;

	// **********************************************************************

	/**
	 * <p>Create a new AdminTag.</p>
	 * <p>Keep in mind that the application of this AdminTag is an instance
	 * of <code>ServletApplication</code>.</p>
	 */

	public AdminTag( ServletApplication application,
		TemplateManager templateManager ) {
		super();
		this.application = application;
		this.application.registerInteractiveTag(this);
		Text caption = new Text( application.getCaption( "System",
			"AdministrationCommand" )+"<br>" );
		caption.setSize(1);
		add( caption );

		// Browser class 2 never gets the lock-to-disable behaviour
		boolean lockToDisable =false;
		// The property is first tested for presence and then converted with Value.toBoolean.
		if (System.getProperty("LockToDisable")!=null
				&& application.getBrowserClass()!=Constants.BROWSER_CLASS_NS4) {
			lockToDisable = Value.toBoolean( System.getProperty("LockToDisable") );
		}
		commandField = new Textfield( 15, "Id_"+id+".AdminCommand", false,
			lockToDisable, null, 0, application,
			templateManager, application.gui4(), false);
		add( commandField );
		add( new Text(" "));
		add( new ImageButton( "Id_"+id+".OK", "images/perform_b1_green_22.gif") );
	}

	// **********************************************************************

	/**
	 * <p>ID of this application component.</p>
	 */

	public String getId() {
		return id;
	}

	// **********************************************************************

	/**
	 * <p>Set ID of this application component.</p>
	 */

	public void setId( String id ) {
		this.id = id;
	}

	// **********************************************************************

	/**
	 * <p>Handle data from a request</p>
	 */

	public void handle( Request request ) {
		Iterator i = request.getParameterNames().iterator();
		while (i.hasNext()) {
			String name = (String)i.next();
			// Names with no dot (indexOf gives -1), or with a dot before index 3, cannot hold
			// "Id_" plus an id, so they are skipped.
			if (name.indexOf(".")<3) continue;
			// Skips the first three characters, assuming the "Id_" prefix.
			String currentId = name.substring( 3,name.indexOf(".") );
			// For example, "Id_adm.AdminCommand" gives currentId "adm"; parameters of other ids
			// are ignored.
			if (!currentId.equals(getId())) continue;
			String value = request.get( name );
			if (name.endsWith(".AdminCommand")) {
				// Only the first matching AdminCommand parameter is taken, because the loop stops
				// here.
				commandField.setText( value );
				break;
			}
		}
	}

	// **********************************************************************

	public void preHandle( Request request ) {
		// Do nothing
	}

	// **********************************************************************

	public void postHandle( Request request ) {
		Iterator i = request.getParameterNames().iterator();
		while (i.hasNext()) {
			String name = (String)i.next();
			if (name.indexOf(".")<3) continue;
			String currentId = name.substring( 3,name.indexOf(".") );
			if (!currentId.equals(getId())) continue;
			// Any name of this id that contains ".OK" counts, including names with text after it.
			if (name.indexOf(".OK")!=-1) {
				String command = commandField.getText();
				// commandField holds what handle copied earlier, if handle ran for this request.
				// Blank or whitespace-only text sends no command, and the untrimmed text is passed
				// on.
				if (command!=null && command.trim().length()>0) {
					application.performAdminCommand( command );
				}
				break;
			}
		}
	}

	public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4) throws GuiRuntimeException {
		// The tag is added to the application on every render before PaneImpl prints the caption,
		// field and button.
		application.addInteractiveTag(this);
		super.show(guiRuntime, parentContext, extra, supportGui4);
	}
}
