/*
 * Builds an input dialog that checks which rights a chosen employee has on dropped documents and
 * reports them as an HTML table. The dialog's data document holds an employee link and a
 * collection of dropped values. On OK the listener checks both, resolves the employee to a User,
 * and asks the access manager to evaluate each document link as that user. Each evaluation string
 * is split into an access column and a description column.
 */
package com.cyteto.v20.access.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;

/**
 * Input dialog used to test what rights users have according to Access
 * Settings. Show a dialog with an employee selector and a document drop
 * receiver. After entering the employee and after dropping documents into the
 * document drop receiver, the access manager is asked whether the chosen
 * employee has rights to the chosen document(s).
 */
public class EvaluateDialog {

    public static View create(final Application app) {

        Document data = new DocumentImpl(app);

        // A DuplicateValueException raised while adding the fields is swallowed, so the dialog
        // still opens.
        try {
            // type 8: document link, type 7: collection
            data.addValue("Employee", new Value(Value.DOCUMENT_LINK), false);
            // Limits the employee selector to the Employee query.
            data.setProperty("Employee", "Query", "idql:Employee");
            data.addValue("Document", new Value(Value.COLLECTION), false);
        } catch (DuplicateValueException e1) {
        }

        View dialog = new SimpleInputDialog("<STRONG>"
                + app.getCaption("Access", "Evaluate Access")
                + "</STRONG>"
                + "<BR>"
                + app.getCaption("Access", "Please drop documents here"),
                data,
                new ExtendedActionListener() {

                    public void actionPerformed(ActionEvent e) {

                        // Only the OK command triggers evaluation; other commands do nothing here.
                        if (e.getActionCommand().equals("OK")) {
                            
                            View dialog = (View)e.getSource();
                            Document data = dialog.getDocument();
                            Application application = dialog.getApplication();
                            AccessManager accessManager = application.getAccessManager();
                            // Starts as the dialog's own application, so if the employee cannot be
                            // resolved to a User, evaluation falls back to the current user's
                            // rights.
                            Application userApplication = application;

                            DocumentLink employee = data.documentLinkValue("Employee");
                            if (J.isNull(employee)) {
                                application.showMessage(Phrase.mustNotBeEmpty(Loc.name("Employee").toString(application)));
                                return;
                            }

                            // The DirectoryService component maps the client id and the employee
                            // link to a User; a null result is tolerated.
                            DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
                            User user = directoryService.getUser(application.getClientId(), employee);
                            if (user != null) {
                                // Wrapping the resolved user in a UserApplication makes evaluate
                                // judge access with that employee's identity instead of the
                                // operator's.
                                userApplication = new UserApplication(user);
                            }

                            ValueList documents = data.collectionValue("Document");
                            if (J.isEmpty(documents)) {
                                application.showMessage(Phrase.mustNotBeEmpty(Loc.name("Document").toString(application)));
                                return;
                            }
                            StringBuffer result = new StringBuffer();
                            result.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\"><tr>");
                            // The header row is written when there is at least one value, and its
                            // trailing <tr> opens the first data row.
                            if (documents.size() > 0) {
                                result.append("<th>" + application.getCaption("Document", "Employee") + "</th><th>" + application.getCaption("Document", "Document") + "</th><th>" + application.getCaption("Document", "Access") + "</th><th>" + application.getCaption("Document", "Description") + "</th></tr><tr>");
                            }
                            for (int i = 0; i < documents.size(); i++) {
                                Value value = documents.get(i);
                                // The employee column shows the resolved user, or the current user
                                // when resolution failed, matching the identity passed to
                                // evaluate.
                                String userName = null;
                                if (user != null) {
                                    userName = user.getDescription();
                                } else {
                                    userName = application.getUser().getDescription();
                                }
                                result.append("<td>" + userName + "</td>");
                                // Dropped values that are not document links, and null links, get
                                // a dash in the access column and a fixed caption in the
                                // description column instead of an evaluation.
                                if (value.getType() != Value.DOCUMENT_LINK) {
                                    result.append("<td>" + value + "</td>");
                                    result.append("<td>-</td>");
                                    result.append("<td>" + application.getCaption("Access", "Not a document</td>"));
                                } else if (value.isNull()) {
                                    result.append("<td>" + value + "</td>");
                                    result.append("<td>-</td>");
                                    result.append("<td>" + application.getCaption("Access", "Empty</td>"));
                                } else {
                                    DocumentLink link = value.documentLinkValue();
                                    result.append("<td>" + application.getCaption(link) + "</td>");
                                    String evaluation = accessManager.evaluate(userApplication, link);
                                    // evaluate returns text with an optional comma between the
                                    // access level and its explanation. For example "Read,granted
                                    // by group" yields Read and granted by group, while plain
                                    // "Read" gets a dash as its description. Only the first comma
                                    // splits, so any later commas stay in the description.
                                    int sepIndex = evaluation.indexOf(',');
                                    if (sepIndex == -1) {
                                        result.append("<td>" + evaluation + "</td>");
                                        result.append("<td>-</td>");
                                    } else {
                                        result.append("<td>" + evaluation.substring(0, sepIndex) + "</td>");
                                        result.append("<td>" + evaluation.substring(sepIndex + 1) + "</td>");
                                    }
                                }
                                // Each row ends by opening the next one, so the last pass leaves
                                // an empty row that the closing tags below finish.
                                result.append("</tr><tr>");
                            }
                            result.append("</tr></table>");
                            application.showMessage(result.toString());
                        }
                    }
                });

        return dialog;
    }
}
