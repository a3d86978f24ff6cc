/*
 * Provides two view actions on employee documents. Each reads the employee's Id field and opens a
 * result in the application: the user's preference records through a query, and the groups the
 * user belongs to as a collection of links.
 */
package com.cyteto.v20.access.gui;

import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.NumberUtils;

import java.awt.event.ActionEvent;

/**
 * Actions for the user on employee documents.
 */
public class FrontendListener_User extends DefaultViewActionListener {

    private static final long serialVersionUID = 1;


    public FrontendListener_User() {
    }


    /**
     * @bsm.no_side_effects
     */
    public void showUserPrefs(ActionEvent e, View view)
            throws Exception {
        Application app = view.getApplication();
        Document doc = view.getDocument();
        int userId = doc.intValue("Id");

        // The query text embeds the id formatted by NumberUtils and selects UserPref documents
        // whose UserId equals this employee's id.
        app.show(QueryManager.perform(app, "UserPref.UserPref : ( UserId = " + NumberUtils.formatInt(userId) + " )", false));
    }


    /**
     * @bsm.no_side_effects
     */
    public void showGroups(ActionEvent e, View view)
            throws Exception {
        Application app = view.getApplication();
        CollectionDocument result = new CollectionDocument(app);

        Document doc = view.getDocument();

        for (Group group : BsmAccessLogic.getGroupsOfUser(app.getClientId(), doc.intValue("Id"), true)) {
            // Each group becomes a link built from "Rights", "Group" and the group's integer id,
            // so the result holds one link per returned group.
            result.addDocumentLink(new DocumentLink("Rights", "Group", new Value(group.getId().intValue())));
        }

        app.show(result);
    }
}
