/*
 * Adds a "Flow manager" menu entry. Whether it is visible is decided once, in the constructor,
 * from the application's ACL. Clicking it asks the application for a FlowManagerView component.
 * There is no secondary action, and extra parameters are ignored.
 */
package com.cyteto.v20.flow.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.AbstractMenuEntry;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.locale.LocalizedString;

public class FlowMenuPlugin extends AbstractMenuEntry implements MenuPlugin, ApplicationComponent {

    private boolean visible;

    public FlowMenuPlugin( Application application ) {
        super( null, application, "FlowManager" );

        setCaption( new LocalizedString( "Flow", "Flow manager" ) );
        setImage( "flow_i1_16.gif" );

        // Evaluated only at construction, so later ACL changes do not affect this entry; true is
        // passed along with the "FlowManager" key.
        visible = application.getAcl().enabledOrNull( new MenuEntryKey( "FlowManager" ), true );

    }

    @Override
    public boolean getChildrenResolved() {
        return true;
    }

    @Override
    public boolean hasAction() {
        return true;
    }


    @Override
    public boolean getVisible() {
        return visible;
    }

    @Override
    public void click() {
        // The returned component is discarded; only the call's effect in Application matters.
        application.getComponentOfType( FlowManagerView.class );
    }

    @Override
    public boolean hasSecondaryAction() {
        return false;
    }

    @Override
    public void clickSecondary() {
    }

    @Override
    public void setExtraParam( String extraParam ) {
    }

}
