/*
 * Lets the team calendar be opened as a timeline view action. createView asks the application for
 * its team calendar and returns it as the view to show. Name and caption come from TeamCalendar's
 * constants, the icon is fixed and no area is given.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

public class TeamCalendarAction implements TimelineViewAction {

    @Override
    public Gui5Ref getName() {
        return TeamCalendar.REF;
    }

    @Override
    public String getIcon( ActionString a ) {
        return "calendar";
    }

    @Override
    public LocalizeableObject getCaption(
        Application a, ActionString as ) {
        return TeamCalendar.CAPTION;
    }

    @Override
    public Gui5EnabledView createView( Gui5Application app, Gui5Ref currentView ) {
        // The calendar is fetched under a fixed key, and a null result stops view creation with an
        // unchecked exception instead of returning null to the caller.
        TeamCalendar teamCalendar = app.getTeamCalendar( "ID" );
        if( teamCalendar == null ) {
            throw new RuntimeException( "No team calendar available" );
        }
        return teamCalendar;
    }

    @Override
    public Area getArea( Areas areas, ActionString as ) {
        return null;
    }

}
