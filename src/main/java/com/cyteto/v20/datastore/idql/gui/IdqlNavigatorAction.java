/*
 * Menu action that opens the query navigator: its access key comes from the menu access manager
 * under Query Manager, its name is that key's name, and performing it shows the application's
 * IdqlNavigator component.
 */
package com.cyteto.v20.datastore.idql.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The action that opens the {@link IdqlNavigator} view.
 *
 */
public class IdqlNavigatorAction implements Action, ApplicationComponent {

    private AccessControlKey ack;

    public IdqlNavigatorAction(MenuAccessManager menuAccessManager) {
        // The key is fetched once here, so getAccessControlKey and getName keep returning this
        // same key.
        this.ack = menuAccessManager.getAccessKey("Query Manager");
    }

    @Override
    public AccessControlKey getAccessControlKey() {
        return ack;
    }

    @Override
    public LocalizedString getCaption() {
        return IdqlNavigator.VIEW_CAPTION;
    }

    @Override
    public String getIcon() {
        return "find";
    }

    @Override
    public void perform(Application application) {

        // The navigator is looked up as an application component on each call rather than created
        // here.
        IdqlNavigator idqlNavigator = application.getComponentOfType(IdqlNavigator.class);

        application.show(idqlNavigator);
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public String getName() {
        return ack.getName();
    }

    private boolean ajax = false;

    private boolean confirmOnFrontend = false;

    @Override
    public boolean getAjax() {
        return ajax;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }


    @Override
    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }

    public void setConfirmOnFrontend(boolean confirmOnFrontend) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
