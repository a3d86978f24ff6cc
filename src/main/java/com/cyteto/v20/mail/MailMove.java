/*
 * Builds a small form view for moving one mail into another folder. The view's document gets two
 * values: ExistingFolder, pre-filled with the mail's current folder and tied to the current user's
 * folder collection, and NewFolder, an empty string. The constructor stores the mail and the
 * target view before calling install(), because install() reads both. The two Move buttons raise
 * the commands MoveToExisting and MoveToNew. The passed view handles them, either directly or
 * wrapped in an ActionListenerHelper.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;

/** 
 * This is used to move a mail from one folder to another folder. 
 *
 */
public class MailMove
    extends View
    implements MailerFields {


    /**
     * Receives the button actions. It is used as the listener itself if it implements
     * ExtendedActionListener, and wrapped otherwise.
     */
    private View view;

    /**
     * The mail being moved. Its folder seeds ExistingFolder, and its subject and folder are shown
     * as labels.
     */
    private PersistentMail mail;

    /** 
     * Constructor 
     */
    public MailMove( Application application, PersistentMail mail, View view ) {

        super(application, new Gui5Ref(MailMove.class));
        
        this.view = view;

        this.mail = mail;

        // Must run after both fields are assigned, since building the form reads mail and view.
        install();

    }

    private void install() {


        // Values added here are bound by name to the FIELD components created below, so the names
        // must match exactly.
        Document data = getDocument();


        // the folder for mail
        data.addValue("ExistingFolder", new Value(mail.getFolder()), false);
        // The collection name is MailFolders_ followed by the current user's id, so the folder
        // field refers to a per-user set of folders.
        data.setProperty("ExistingFolder", "Collection", new Value("MailFolders_" + application.getUser().getId()));
        data.setProperty("ExistingFolder", "CaptionsCategory", new Value("Value.MailFolder"));

        // Starts as an empty string value, so a new folder name has to be typed in.
        data.addValue("NewFolder", new Value(Value.STRING), false);



        this.setData(mail);

        // Hands the document, now holding both folder values, back to the view after the mail is
        // attached as view data.
        this.setDocument(data);

        // ------------------------------------------------------------------

        Color shaded1 = application.getSystemProperty("Shaded1").colorValue();
        Color shaded2 = application.getSystemProperty("Shaded2").colorValue();

        // Layout grid: captions go in column 0 and content in column 1. Steps of 2 leave an empty
        // spacer row.
        int row = 0;

        setComponentSpacing(3);
        
        ViewComponent c;


        // icon for mailmove,...
        c = createViewComponent(
            LABEL,
            "Label_Icon1",
            0, row, 1, 1);

        ((LabelComponent) c).setImage("mailtofolder_i1_48.gif");
        
        // The caption is already localized by getCaption and wrapped in STRONG markup, so
        // auto-translation is switched off.
        c = createViewComponent(
			LABEL,
			"Label_Header",
			1, row,	1, 1 );
        ((LabelComponent) c).setCaption("<STRONG>" + application.getCaption("Mail", "Move mail to folder") + "</STRONG>");
        ((LabelComponent) c).setFontSize(2);
		((LocalizeableComponent) c).setAutoTranslate( false );
        c.setBackgroundColor(shaded2);
				

        // Row 1 stays empty as a spacer, so the mail row is row 2.
        row = row + 2;

        c = createViewComponent(
			LABEL,
			"Label_Mail",
			0, row,	1, 1 );
		((LabelComponent) c).setCaption(
			application.getCaption("Mail", "Mail") );
		// Even rows get the Shaded1 stripe. Here row is 2, so both cells of the mail row are
		// shaded.
		if (row%2 == 0)
			c.setBackgroundColor(shaded1);
        
        // The subject is escaped because label captions may contain HTML markup, as the header
        // shows.
        c = createViewComponent(
        	LABEL,
        	"Label_MailSubject",
        	1, row,	1, 1 );
        ((LabelComponent) c).setCaption(HtmlUtils.escapeHtml(mail.getSubject()));
        if (row%2 == 0)
            c.setBackgroundColor(shaded1);
        
        // Row becomes 3, so the even-row checks on the current-folder cells do not apply and they
        // stay unshaded.
        row = row + 1;

        c = createViewComponent(
            LABEL,
            "Label_CurrentFolder",
            0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption(
            "Mail", "CurrentFolder"));
        if (row%2 == 0)
            c.setBackgroundColor(shaded1);
        
        c = createViewComponent(
            LABEL,
            "Label_MailFolder",
            1, row, 1, 1);
        ((LabelComponent) c).setCaption(mail.getFolder());
        if (row%2 == 0)
            c.setBackgroundColor(shaded1);
        
		
        // Skips row 4 as a spacer, so the existing-folder field sits on row 5.
        row = row + 2;
        
        c = createViewComponent(
			LABEL,
			"Label_ExistingFolder",
			0, row,	1, 1 );
		((LabelComponent) c).setCaption(application.getCaption(
				"Mail", "Existing Folder"));
        
        // A FIELD named ExistingFolder, which displays and edits the document value of that name.
        c = createViewComponent(
			FIELD,
			"ExistingFolder",
			1, row, 1, 1);
        
        row = row + 1;
        
        // The button is cast to LabelComponent for its caption and to ButtonComponent for its
        // action command.
        c = createViewComponent(
			BUTTON,
			"Button_Move1",
			1, row, 1, 1 );
		
        ((LabelComponent) c).setCaption(application.getCaption(
				"Mail", "Move"));
        
		((ButtonComponent) c).setOnAction("actionEvent:MoveToExisting");
		
        // Row becomes 8, leaving row 7 empty between the two move options.
        row = row + 2;
        
        c = createViewComponent(
			LABEL,
			"Label_NewFolder",
			0, row,	1, 1 );
		((LabelComponent) c).setCaption(application.getCaption(
				"Mail", "New Folder"));
        
        c = createViewComponent(
			FIELD,
			"NewFolder",
			1, row, 1, 1);
        
        row = row + 1;
        
        c = createViewComponent(
			BUTTON,
			"Button_Move2",
			1, row, 1, 1 );
		
        ((LabelComponent) c).setCaption(application.getCaption(
				"Mail", "Move"));
        
		((ButtonComponent) c).setOnAction("actionEvent:MoveToNew");
		

        // Picks how the view's button commands reach the passed view.
        if (view instanceof ExtendedActionListener)
            setActionListener((ExtendedActionListener)view);
        else setActionListener(new ActionListenerHelper(view));

    }

}
