/*
 * A Velocity-rendered entity that lists the open windows and lets the user close all of them or
 * collapse the list. show adds itself to the application's interactive tags, collects window tags
 * from the history manager from the highest index down to 0, and puts them and the expanded flag
 * into the context. handle looks through the request parameters for names carrying its own id and
 * acts on the first CloseAll or ExpandCollapse it finds. The expanded flag starts true on each
 * instance, and every change is written to the user preferences.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.velocity.entity.IsolatedPaneGuiEntity;
import com.cyteto.v20.userpref.UserPreferences;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.velocity.VelocityContext;

public final class WindowListTag extends IsolatedPaneGuiEntity implements
        ApplicationComponent, InteractiveTag
{

    private static final String PREFERENCE_PREFIX = "gui.menupane.";

    private ServletApplication application;

    private UserPreferences userPref;

    public WindowListTag( ServletApplication application, UserPreferences userPref )
    {
        super( "window-list", application, ServletApplication.LATE_PERFORMER );
        this.application = application;
        this.userPref = userPref;
        // Registered once at construction as a late performer; show adds it to the interactive
        // tags again on each rendering.
        application.registerInteractiveTag( this, ServletApplication.LATE_PERFORMER );
    }

    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext,
            String extra, boolean supportGui4 )
    throws GuiRuntimeException {
        OpenViews historyManager = application.getGuiHistoryManager();

        application.addInteractiveTag( this );

        List<WindowTag> all = new Vector<WindowTag>();

        // Iterating downward lists the highest history index first. get(i, true) passes create
        // true for each entry.
        for (int i = historyManager.size() - 1; i >= 0; i--) {
            all.add( historyManager.get( i, true ) );
        }

        put( "windowList", all );
        put( "expanded", new Boolean( expanded ) );
        super.show( guiRuntime, parentContext, extra, supportGui4 );
    }

    @Override
    public void handle( Request request ) {
        Iterator i = request.getParameterNames().iterator();
        while (i.hasNext()) {
            String name = (String) i.next();

            // Names without a dot (indexOf -1) or with a dot before position 3 are skipped.
            // Otherwise the first 3 characters are dropped: "Id_12.CloseAll" gives id "12" and
            // action "CloseAll".
            if ( name.indexOf( "." ) < 3 )
                continue;

            String currentId = name.substring( 3, name.indexOf( "." ) );

            if ( !currentId.equals( getId() ) )
                continue;

            name = name.substring( name.indexOf( "." ) + 1 );
            // startsWith lets a name with extra suffixes, such as "CloseAll.x", still match.
            if ( name.startsWith( "CloseAll" ) ) {
                application.getGuiHistoryManager().closeAll( true );
                break;
            } else if ( name.startsWith( "ExpandCollapse" ) ) {
                // Toggling goes through setExpanded, so the new state is also saved to the
                // preferences.
                setExpanded( !getExpanded() );
                break;
            }
        }
    }

    /**
     * Starts true for every new instance and changes only through setExpanded.
     */
    private boolean expanded = true;

    public boolean getExpanded()
    {
        return expanded;
    }

    public void setExpanded( boolean expanded )
    {
        this.expanded = expanded;
        // Saved under the key "gui.menupane.windowListExpanded".
        userPref.set( PREFERENCE_PREFIX + "windowListExpanded", new Value(
            expanded ) );
    }
}
