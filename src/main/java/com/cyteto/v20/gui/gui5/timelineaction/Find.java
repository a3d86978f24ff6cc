/*
 * Runs a search by forwarding the action to the search view. perform fetches SearchView.REF from
 * the application and calls its performAction with this action's entity name and the original
 * parameters and reply. The search view therefore decides what the parameters mean and writes its
 * own results into the reply. Any exception becomes a problem on the reply. The caption is the
 * localized entity name, and no area is given.
 */
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.SearchView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Map;

public class Find implements TimelinePerformAction {

    public static final Gui5Ref NAME = new Gui5Ref( "Find" );


    @Override
    public void perform(
        Gui5Application app,
        Map<String, Value> params,
        Reply reply ) {
        try {
            // The view is looked up by its reference with the flag true. The result is used
            // directly, so a null view would surface as an exception caught below.
            Gui5EnabledView search =
                app.getView( SearchView.REF, true );
            // The entity of NAME, Find, is passed as the action name, and both middle arguments
            // are null.
            search.performAction(
                app,
                NAME.getEntity(),
                null,
                null,
                params,
                reply );
        } catch( Exception ex ) {
            reply.addProblem(
                new Problem(
                    ex,
                    null,
                    app ) );
        }

    }

    @Override
    public String getIcon( ActionString _action ) {
        return "fff_zoom";
    }

    @Override
    public Gui5Ref getName() {
        return NAME;
    }


    @Override
    public LocalizeableObject getCaption(
        Application a, ActionString as ) {
        return Loc.name( NAME.getEntity() );
    }

    @Override
    public Area getArea( Areas areas, ActionString as ) {
        return null;
    }

}
