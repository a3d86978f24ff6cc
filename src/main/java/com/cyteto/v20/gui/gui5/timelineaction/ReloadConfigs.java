/*
 * Asks the application to run a named server action that reloads configurations. The action is
 * shown with a refresh icon and a menu caption and is placed in the admin area.
 */
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Map;

public class ReloadConfigs implements TimelinePerformAction {

    public static final Gui5Ref NAME = new Gui5Ref( "reloadConfigs" );
    /**
     * The caption is built once, when the class is initialized, and every getCaption call returns
     * the same object.
     */
    private static final LocalizeableObject CAPTION = 
        Loc.menu( "ReloadServerConfiguration" );

    
    @Override
    public void perform(
        Gui5Application app, Map<String, Value> params, Reply reply ) {
        try {
            // Any exception from the action is discarded and nothing is added to the reply, so
            // callers see no sign of a failure.
            app.performAction( "bshclass:Action_ReloadConfigs.java" );
        }
        catch( Exception ignore ) { }
    }

    @Override
    public String getIcon( ActionString _action ) {
        return "fff_arrow_refresh";
    }

    @Override
    public Gui5Ref getName() {
        return NAME;
    }

    @Override
    public LocalizeableObject getCaption(
        Application a, ActionString as ) {
        return CAPTION;
    }

    @Override
    public Area getArea( Areas areas, ActionString as ) {
        // The area comes from the static admin area, not from the registry passed in.
        return Areas.getAdminArea();
    }

}
