package com.cyteto.v20.access.gui;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

/**
 * Backend listener for Employee documents. Passes Employee data to the access
 * manager after inserting or updating employee data.
 */
public class BackendListener_User extends DefaultTemplateActionListener {

    /**
     * Registers the new employee with the access manager only after the document has been stored.
     */
    public void afterInsert(ActionEvent e, Document doc) {
        Application app = doc.getApplication();
        app.getAccessManager().insertUser(doc);
    }


    /**
     * Keeps the access manager in step with changes to stored employee data.
     */
    public void afterUpdate(ActionEvent e, Document doc) {
        Application app = doc.getApplication();
        AccessManager accessManager = app.getAccessManager();
        accessManager.updateUser(doc);
    }
}
