/*
 * Visibility is decided in two steps: the QueryManager feature flag, read once at construction,
 * then the menu access level for this entry's name, which must reach Access.EXISTENCE. A click
 * checks gui5 at click time and shows either the QueryManagerView instance or the IdqlNavigator
 * application component.
 */
package com.cyteto.v20.datastore.idql.gui;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.QueryManagerView;
import com.cyteto.v20.gui.DynamicMenu;

/**
 * The menu entry for the query manager.
 *
 * It is visible only if the "QueryManager" feature is available.
 * In gui5 it opens the {@link QueryManagerView}, otherwise the
 * {@link IdqlNavigator}.
 *
 */
public class QueryManagerMenuPlugin extends DynamicMenu
        implements ApplicationComponent {

    private boolean featureAvailable;

    public QueryManagerMenuPlugin(Application application) {

        super(null, "Query Manager");

        setCaption(IdqlNavigator.VIEW_CAPTION);

        setImage( "find_i1_16.gif" );

        setApplication(application);

        // Read once here, so a feature change after construction does not affect getVisible.
        featureAvailable = application.hasFeature("QueryManager");
    }

    @Override
    public boolean getVisible() {

        if (!featureAvailable) {

            return false;
        }

        // The access lookup uses getName() and is repeated on each call, so visibility follows the
        // current menu access.
        return application.getMenuAccessManager()
                .getAccess( getName() ) >= Access.EXISTENCE;
    }

    @Override
    public boolean hasAction() {
        return true;
    }

    @Override
    public void click() {

        if (application.gui5()) {

            application.show( QueryManagerView.getInstance(application) );

        } else {

            IdqlNavigator idqlNavigator =
                    application.getComponentOfType(IdqlNavigator.class);

            application.show(idqlNavigator);
        }
    }

}
