/*
 * Shows a single PersistentMail, using the mail's own document as the view's document. update()
 * adds or refreshes a Text value holding the display text and an Attachments value holding
 * download links. For a sent mail it marks the mail read, saves it, and disables every value
 * except Read. It then loads one of two rav layout files with a set of definition flags and
 * installs it into the view. Both update() and refreshAttachmentList() change the document, so
 * they save the untouched flag first and restore it afterwards. update() also restores the mail
 * state. The second constructor only wraps the document and refreshes the attachment list; it
 * never calls update().
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/** 
 * This is the normal view for an email. See rav files for details of 
 * the layout of the email. 
 *
 */
public class MailView
    extends View
    implements Definitions, MailerFields {

    /** the mail */
    private PersistentMail mail;

    /** 
     * Constructor 
     */
    protected MailView( Application application, PersistentMail mail ) {

        // The mail id goes into the Gui5Ref, so each mail gets its own view reference.
        super(application, new Gui5Ref(MailView.class, mail.getMailId()));
        
        this.mail = mail;

        setDocument(mail.getDocument());
        
        setIcon("mail");

        // update() needs the mail field and the document to be set first.
        update();
        
		// Marks the mail untouched after the view's own setup, so the values added during update()
		// do not count as user edits.
		mail.setUntouched();

    }

    /** 
     * Constructor
     */
    public MailView( PersistentMail mail ) {

        // Builds the view from the document alone. Only the attachment list is refreshed, and no
        // rav layout is installed.
        super(mail.getDocument());
        
        this.mail = mail;
        
		refreshAttachmentList();

    }

    protected void update() {

        // Removes previously installed components, so update() can run again without stacking
        // layouts.
        clear();

        // The state is read before the document is modified and written back after the layout is
        // installed.
        byte mailState = mail.getState();

        boolean isSent = mail.getSent();

        byte type = mail.getMailType();

		boolean untouched = mail.getUntouched();
		
        // The first call creates Text with its Size and caption properties. Later calls only
        // replace its value with the current display text.
        if (!mail.getDocument().hasValue("Text")) {
			
            mail.getDocument().addValue("Text", new Value(mail.getDisplayText()), false);
            mail.getDocument().setProperty("Text", "Size", new Value("2500"));
            mail.getDocument().setProperty("Text", "CaptionsCategory",
                new Value("Document"));
            mail.getDocument().setProperty("Text", "Caption",
                new Value("Body"));

        } else {
            mail.getDocument().setValue("Text", mail.getDisplayText());
        }

		
        // feed the attachment list with data
		refreshAttachmentList();

        // A sent mail is marked read the first time it is opened. A failed save is only logged, so
        // the view still opens.
        if (isSent) {

            if (!mail.getRead()) {

                try {

                    mail.setRead(true);

                    mail.save();

					
                    BsmMailer.getInstance().wasSaved(application, mail);

                } catch (Exception ex) {

                    application.log(ex,
                        "Error marking mail as read when opening mail view");

                }

            }

            // Disables every document value except Read. For sent mails, only the read flag stays
            // editable.
            int readIndex = mail.getDocument().getIndex("Read");

            for (int i = 0; i < mail.getDocument().size(); i ++) {

                if (i != readIndex) {

                    mail.getDocument().setProperty(i, "Enabled", new Value("0"));

                }

            }

        }

        // These flags are passed to RapidView along with the file name. IS_MAIL or IS_SMS depends
        // on the mail type, and FullMailer on the mailer config.
        HashSet<String> definitions = new HashSet<String>();

        if (type == Mail.TYPE_MAIL) definitions.add("IS_MAIL");
        if (type == Mail.TYPE_SMS) definitions.add("IS_SMS");

        // Sent mails use the existing-message layout, and unsent ones use the new-message layout.
        String rav = isSent ?
            "ExistingMessageView.rav" : "NewMessageView.rav";

        if (BsmMailer.getInstance().getConfig().isFullMailer()) {
            definitions.add("FullMailer");
        }

        RapidView rapidView = null;

        try {
            rapidView = new RapidView(application, this, rav, definitions);
        } catch (IOException ex) {
            application.log(ex);
            // A missing or unreadable layout file makes update() fail with a RuntimeException that
            // names the file.
            throw new RuntimeException("Cannot load rav file: " + rav + "."
                + " Reason: " + ex.getMessage());
        }

        rapidView.install(this);

        // Restores the state captured before the document changes.
        mail.setState(mailState);

		if (untouched)
			mail.setUntouched();
		
		
    }

	public void refreshAttachmentList() {
		
		// Captured so that replacing the attachment list does not count as an edit.
		boolean untouched = mail.getUntouched();
        if (!mail.getDocument().hasValue("Attachments")) {
            // The first call creates the list and sets its display properties. Of the Show flags
            // set here, only ShowRemove is true.
            mail.getDocument().addValue("Attachments",
                new Value(getAttachmentLinks(mail)), false);
            mail.getDocument().setProperty("Attachments", "ShowCopy",
                false);
            mail.getDocument().setProperty("Attachments", "DefaultExpanded",
                true);
            mail.getDocument().setProperty("Attachments", "ShowExpand",
                false);
            mail.getDocument().setProperty("Attachments", "ShowReport",
                false);
            mail.getDocument().setProperty("Attachments", "ShowInvert",
                false);
            mail.getDocument().setProperty("Attachments", "ShowQuickSearch",
                false);
            mail.getDocument().setProperty("Attachments", "ShowCut",
                false);
            mail.getDocument().setProperty("Attachments", "ShowPaste",
                false);
            mail.getDocument().setProperty("Attachments", "ShowRemove",
                true);
        } else {
            // Later calls rebuild the whole list from the mail's current attachments.
            mail.getDocument().setValue("Attachments",
                new Value(getAttachmentLinks(mail)));
        }

		if (untouched)
			mail.setUntouched();
	
	}
	
    /** 
     * Create an Attachment link for each attachment and return them 
     * as a <code> Value List </code>. 
     */
    public ValueList getAttachmentLinks(PersistentMail mail) {

        ValueList attachmentLinks = new ValueList();

        // Links are only produced for a WebBasedApplication. In any other application, the
        // returned list is empty.
        if (application instanceof WebBasedApplication) {

            WebBasedApplication webBasedApplication = (WebBasedApplication)
				application;

            Iterator<File> i = mail.getAttachments().iterator();

            while (i.hasNext()) {

                File attachement = i.next();

                // Builds one download URL per attachment file, in the order the attachments
                // iterate.
                String url = webBasedApplication.
					getFileDownloadURL(attachement, false);

                attachmentLinks.add(new Value(url));

            }
        }

        return attachmentLinks;
    }

}
