package com.cyteto.v20.access.gui;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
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
     * A password typed into the document is stored as the hash that the login compares; the
     * password that the access manager holds for the user is a hash already and stays.
     */
    public void beforeInsert(ActionEvent e, Document doc) {
        String password = doc.stringValue("Password");
        User user = doc.getApplication().getAccessManager().getUserById(doc.getClientId(), doc.intValue("Id"));
        if (password != null && doc.get("Password").hasChanged() && (user == null || !password.equals(user.getPassword()))) {
            doc.setValue("Password", PasswordManager.md5(password));
        }
    }


    public void beforeUpdate(ActionEvent e, Document doc) {
        beforeInsert(e, doc);
    }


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
