/*
 * Builds a search form for mails and runs the search when its Start button is pressed. install()
 * first makes sure the view's document holds six inputs: Freetext, Folder and Subject as strings,
 * From and To as dates, and Ascending as a boolean that defaults to false. Each input is added
 * only when absent, so a reused document keeps earlier entries. It then lays out a caption and
 * field per input. The button's listener turns the non-null inputs into a Query on Mail documents
 * owned by the current user. It runs the query against the mailer datastore, shows the result
 * collection and closes the search view.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;

import java.awt.Color;
import java.awt.event.ActionEvent;

/** 
 * Find mails, specifying filter criteria. 
 *
 */
public class MailSearch
    extends View
    implements MailerFields {

    
    /** 
     * Constructor 
     */
    public MailSearch( Application application ) {

        // Gui5Ref is keyed by this class only, so no mail- or user-specific identifier is passed
        // to the view reference.
        super(application, new Gui5Ref(MailSearch.class));
        
        install();
        
    }

    /** 
     * Install the view, rendering the view components. 
     */
    private void install() {

        // The same document is read again by the Search listener, so the inputs filled in here are
        // what the query is built from.
        Document document = getDocument();

        // The hasValue guard keeps any value already present. The addValue call is still wrapped
        // for DuplicateValueException.
        if (!document.hasValue("Freetext")) {
            try {
                document.addValue("Freetext", new Value(
                    Value.STRING), false);
            }
            catch (DuplicateValueException e) { }
        }

        if (!document.hasValue("Folder")) {
            try {
                document.addValue("Folder", new Value(
                    Value.STRING), false);
            }
            catch (DuplicateValueException e) { }
        }

        // From and To are date values. They later bound Timestamp inclusively from below and
        // above.
        if (!document.hasValue("From")) {
            try {
                document.addValue("From", new Value(
                    Value.DATE), false);
            }
            catch (DuplicateValueException e) { }
        }

        if (!document.hasValue("To")) {
            try {
                document.addValue("To", new Value(
                    Value.DATE), false);
            }
            catch (DuplicateValueException e) { }
        }

        if (!document.hasValue("Subject")) {
            try {
                document.addValue("Subject", new Value(
                    Value.STRING), false);
            }
            catch (DuplicateValueException e) { }
        }

        // Defaults to false and is read with booleanValue, so the sort direction always has a
        // defined value.
        if (!document.hasValue("Ascending")) {
            try {
                document.addValue("Ascending", new Value(
                    false), false);
            }
            catch (DuplicateValueException e) { }
        }

        Color shaded2 = application.
			getSystemProperty("Shaded2").colorValue();

        // The localized header serves both as the view caption and as the bold header label.
        String header = application.getCaption("Mail", "Find Mail");

        setComponentSpacing(2);

        setName("MailSearch");

        setCaption(header);

        int row;

        ViewComponent c;

        row = 0;
        c = createViewComponent(LABEL, "Label_Icon1", 0, row, 1, 1);
        ((LabelComponent)c).setImage("mail_i1_48.gif");
        

        // The header spans 6 columns, so it stretches across the caption and field columns below
        // it.
        c = createViewComponent(LABEL, "Header", 1, row, 6, 1);
        ((LabelComponent)c).setCaption(
			"<STRONG>" + header + "</STRONG>");
        ((LabelComponent)c).setFontSize(2);
        ((LocalizeableComponent)c).setAutoTranslate(false);
        c.setBackgroundColor(shaded2);

        // Row 1 is left empty, so the first input row is row 2.
        row += 2;

        // These captions are plain words with auto-translation on. The header, by contrast, is
        // localized through getCaption and has translation off.
        c = createViewComponent(LABEL, "Caption_Freetext", 0, row, 1, 1);
        ((LabelComponent)c).setCaption("Freetext");
        ((LocalizeableComponent)c).setAutoTranslate(true);

        c = createViewComponent(FIELD, "Freetext", 1, row, 1, 1);

        row++;

        c = createViewComponent(LABEL, "Caption_Folder", 0, row, 1, 1);
        ((LabelComponent)c).setCaption("Folder");
        ((LocalizeableComponent)c).setAutoTranslate(true);

        c = createViewComponent(FIELD, "Folder", 1, row, 1, 1);

        row++;

        c = createViewComponent(LABEL, "Caption_From", 0, row, 1, 1);
        ((LabelComponent)c).setCaption("From");
        ((LocalizeableComponent)c).setAutoTranslate(true);

        c = createViewComponent(FIELD, "From", 1, row, 1, 1);

        row++;

        c = createViewComponent(LABEL, "Caption_To", 0, row, 1, 1);
        ((LabelComponent)c).setCaption("To");
        ((LocalizeableComponent)c).setAutoTranslate(true);

        c = createViewComponent(FIELD, "To", 1, row, 1, 1);

        row++;

        c = createViewComponent(LABEL, "Caption_Subject", 0, row, 1, 1);
        ((LabelComponent)c).setCaption("Subject");
        ((LocalizeableComponent)c).setAutoTranslate(true);

        c = createViewComponent(FIELD, "Subject", 1, row, 1, 1);

        row++;

        c = createViewComponent(LABEL, "Caption_Ascending", 0, row, 1, 1);
        ((LabelComponent)c).setCaption("Ascending");
        ((LocalizeableComponent)c).setAutoTranslate(true);

        c = createViewComponent(FIELD, "Ascending", 1, row, 1, 1);

        // Skips a row, so the Start button stands apart from the last input row.
        row += 2;


        // Its command is Search, which the listener below tests for with startsWith.
        c = createViewComponent(BUTTON, "Search", 1, row, 1, 1);
        ((LabelComponent)c).setCaption("Start");
        ((LocalizeableComponent)c).setAutoTranslate(true);
        ((ButtonComponent)c).setOnAction("actionEvent:Search");

        // Runs the query directly, without passing through any other view.
        setActionListener(new ExtendedActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) throws Exception {

                    // Reacts to any command beginning with Search, and ignores everything else.
                    if (e.getActionCommand().startsWith("Search")) {

                        Document document = getDocument();

                        Query query = new Query();
                        query.setType("Mail");
                        // Restricts results to mails whose CurrentOwner equals the current user's
                        // name, whatever other filters are set.
                        query.add(Query.exp("CurrentOwner", "=", new Value(
                            application.getUser().getName())));

                        // Each filter is added only when its input is non-null. A blank form
                        // therefore searches all of the user's mails.
                        if (!document.getValue("Freetext").isNull()) {
                            query.setFreetext(document.stringValue("Freetext"));
                        }

                        if (!document.getValue("Folder").isNull()) {
                            // Folder and Subject use the ~ operator, and the raw input value is
                            // passed as the operand.
                            query.add(Query.exp("Folder", "~", document.
                                getValue("Folder")));
                        }

                        if (!document.getValue("From").isNull()) {
                            // With From and To both set, this yields a closed range, for example
                            // all mails whose Timestamp lies between the two dates, ends included.
                            query.add(Query.exp("Timestamp", ">=", document.
                                getValue("From")));
                        }

                        if (!document.getValue("To").isNull()) {
                            query.add(Query.exp("Timestamp", "<=", document.
                                getValue("To")));
                        }

                        if (!document.getValue("Subject").isNull()) {
                            query.add(Query.exp("Subject", "~", document.
                                getValue("Subject")));
                        }

                        // Always sorts by Timestamp. The direction comes from the Ascending
                        // checkbox, which is false unless the user ticks it.
                        query.sort("Timestamp", document.
                            booleanValue("Ascending"));

                        // The query goes to the datastore that BsmMailer provides for this
                        // application.
                        CollectionDocument result = BsmMailer.
                            getInstance().getDatastore(application).query(query);

                        application.show(result);

                        // Closes the view that fired the event, which is this search form, after
                        // the result has been shown.
                        application.close((View)e.getSource());

                    }
                }
            });



    }

}
