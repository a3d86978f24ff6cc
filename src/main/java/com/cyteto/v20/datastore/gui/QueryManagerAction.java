/*
 * Menu action named "Edit queries" that leads to the query manager. Its access key comes from the
 * menu access manager under NAME, and its caption is NAME localized in the "System" group.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.QueryManagerView;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.locale.LocalizedString;

public class QueryManagerAction implements Action, ApplicationComponent {

    /**
     * Used both as the access key name and as the caption key, so changing it affects both.
     */
    public static final String NAME = "Edit queries";
    public static final LocalizedString CAPTION =
            new LocalizedString( "System", NAME );
    public static final String ICON = "editmode";

    private AccessControlKey accessControlKey;

    public QueryManagerAction( MenuAccessManager menuAccessManager ) {
        accessControlKey = menuAccessManager.getAccessKey( NAME );
    }

    @Override
    public AccessControlKey getAccessControlKey() {
        return accessControlKey;
    }

    @Override
    public LocalizedString getCaption() {
        return CAPTION;
    }

    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public void perform( Application application ) {
        // The returned component is discarded; this method does nothing besides the lookup.
        application.getComponentOfType( QueryManagerView.class );
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    private boolean ajax = false;

    private boolean confirmOnFrontend;

    public boolean getAjax() {
        return ajax;
    }

    public void setAjax( boolean ajax ) {
        this.ajax = ajax;
    }

    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }

    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
