/*
 * Exposes the background-task view as a timeline action. Its reference and caption come from
 * BackgroundTasksView, the icon is fixed, and no area is attached. Creating the view returns the
 * instance registered on the application after reloading its task lists.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Erlaubt es, über einen Button/Area darauf zu verweisen.
 */
public class BackgroundTasksAction implements TimelineViewAction {


    @Override
    public Gui5Ref getName() {
        return BackgroundTasksView.REF;
    }

    @Override
    public String getIcon( ActionString actionString ) {
        return "fff_cup";
    }

    @Override
    public LocalizeableObject getCaption( Application application, ActionString actionString ) {
        return BackgroundTasksView.CAPTION;
    }

    @Override
    public Area getArea( Areas areas, ActionString actionString ) {
        // Kein Area
        return null;
    }

    @Override
    public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
        // Reuses the view component held by the application instead of building a new one, so
        // every opening shares the same lists and state.
        BackgroundTasksView view = BackgroundTasksView.getInstance( application );
        // Reloads the lists from the queue before the view is returned, so it never shows a stale
        // snapshot.
        view.update();
        return view;
    }
}
