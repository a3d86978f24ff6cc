/*
 * Action guarded by ToolAcl.ATTIC that opens the archive search. perform only asks the application
 * for an ArchiveSearchView component, whose constructor shows the view. The caption's message
 * doubles as the action's name. The ajax and confirmOnFrontend flags are plain settable properties
 * that start as false.
 */
package com.cyteto.v20.archive.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.access.ToolAcl;
import com.cyteto.v20.locale.LocalizedString;

public class ArchivesAction
    implements Action, ApplicationComponent {

    public static final LocalizedString CAPTION = new LocalizedString( "Tooltip", "Attic" );
    public static final String ICON = "archive";
    
    
    @Override
    public AccessControlKey getAccessControlKey() {
        return ToolAcl.ATTIC;
    }


    @Override
    public LocalizedString getCaption() {
        return CAPTION;
    }


    @Override
    public String getIcon() {
        return ICON;
    }


    /**
     * The returned component is ignored, because obtaining it is enough to display the view.
     */
    @Override
    public void perform( final Application application ) {
        
        // the search view shows itself when it is instantiated
        application.getComponentOfType( ArchiveSearchView.class );
        
    }


    /**
     * A null group places this action in no group.
     */
    @Override
    public String getGroup() {
        return null;
    }


    @Override
    public String getName() {
        // Returns the caption's message text, so caption and name stay in step.
        return CAPTION.getMessage();
    }


    private boolean ajax = false;

    @Override
    public boolean getAjax() {
        return ajax;
    }


    public void setAjax( boolean ajax ) {
        this.ajax = ajax;
    }


    private boolean confirmOnFrontend;


    @Override
    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }


    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
