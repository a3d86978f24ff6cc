/*
 * Renders an HTML checkbox whose state lives either in a SimpleCheckboxModel or in a MenuEntry;
 * each constructor sets only one of the two. A browser submits nothing for an unchecked box, so
 * requestArrived first clears the state and handle then sets it to true if any parameter
 * "Id_<id>.<rest>" names this tag. This needs requestArrived to run before handle for the same
 * request. show writes the INPUT element, adding CHECKED when the current state is true.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.NotifiableOnRequest;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.oldmodels.SimpleCheckboxModel;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

/**
 * A simple checkbox backed either by a checkbox model
 * or by a menu entry. Each arriving request clears the
 * selection; it is set again if the request contains
 * a parameter for this checkbox.
 */
public class SimpleCheckboxTag extends PaneImpl implements InteractiveTag, NotifiableOnRequest {



    public SimpleCheckboxTag(ServletApplication application, SimpleCheckboxModel model) {

        this.application = application;
        this.model = model;

        application.registerInteractiveTag(this);

    }



    public SimpleCheckboxTag(ServletApplication application, MenuEntry menuEntry) {

        this.application = application;
        this.menuEntry = menuEntry;

        application.registerInteractiveTag(this);

    }



    @Override
    public String getId() {
        return id;
    }



    @Override
    public void setId(String id) {
        this.id = id;
    }



    @Override
    public void requestArrived(HttpServletRequest request) {

        // The model takes precedence and the menu entry is used only when the model is null, so a
        // tag built from a menu entry needs a non-null entry.
        if( model != null )
            model.setValue(false);
        else
            menuEntry.setSelected(false);

    }



    @Override
    public void handle(Request request) {

        String name, currentId;

        for(Iterator i=request.getParameterNames().iterator() ; i.hasNext() ; ) {

            name = (String)i.next();

            // "Id_" is three characters, so a dot that is missing or before index 3 cannot enclose
            // an id; e.g. "Id_5.SimpleCheckbox" yields id "5".
            if( name.indexOf(".") < 3 )
                continue; // No dot, no subtag request -> skip.

            currentId = name.substring(3, name.indexOf("."));

            if( !currentId.equals(getId()) )
                continue; // Don't handle if the ID doesn't match.

            // There is no break: every matching parameter sets the state to true again, which has
            // the same effect as a single match.
            if( model != null )
                model.setValue(true);
            else
                menuEntry.setSelected(true);

        }

    }



    @Override
    public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String string, boolean fullImplementation)
    	throws GuiRuntimeException
    {

        application.addInteractiveTag(this);

        // handle later splits this field name at its first dot to find the id; a checked box
        // submits the name with value 1, an unchecked one submits nothing.
        guiRuntime.getOut().print("<INPUT NAME=\"Id_"+id+".SimpleCheckbox\" TYPE=CHECKBOX VALUE=1");

        if( model != null ) {

            if( model.getValue() )
                guiRuntime.getOut().print(" CHECKED ");

        }
        else {

            if( menuEntry.getSelected() )
                guiRuntime.getOut().print(" CHECKED ");

        }

        guiRuntime.getOut().print(">");

    }



    public SimpleCheckboxModel getModel() {
        return model;
    }



    public MenuEntry getMenuEntry() {
		return menuEntry;
	}



	protected ServletApplication application;
    public String id;
    public SimpleCheckboxModel model;
    public MenuEntry menuEntry;

	

}
