package com.cyteto.v20.access.gui;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

/**
 * Backend listener for Group documents. Passes group data to the access
 * manager after inserting or updating a group.
 */
public class BackendListener_Group extends DefaultTemplateActionListener {

    public void afterInsert(ActionEvent e, Document doc) {
        doc.getApplication().getAccessManager().insertGroup(doc);
    }


    public void afterUpdate(ActionEvent e, Document doc) {
        doc.getApplication().getAccessManager().updateGroup(doc);
    }
}
