package com.cyteto.v20.timedaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;

import java.util.Collection;

/** this interface must be implemented by classes which handle a
 * certain action during a certain interval */
public interface TimedActionPlugin {

    /** must return true if this plugin handles the timed action */
    public boolean doesHandle( PlannedAction action );
    
    /** 
     * returns a flag indicating whether the action should be performed for every recipient separately (true) or once for all 
     * recipients combined (false) 
     * @return a flag indicating whether the action should be performed for every recipient separately (true) or once for all 
     * recipients combined (false) 
     */
    public boolean getSplitByUser();
    
    /** 
     * returns a list of recipients which will receive a copy of the mail with the result
     * (if the addressHE... flag is enabled). NOTE: This 
     * is the list of recipients of the PlannedAction 
     * object, NOT the e-mail recipient entered in the configuration of the plugin itself
     */
    public MailRecipient[] getRecipients( Application application,
            PlannedAction action, Document source, boolean addressHEInternal,
            boolean addressHEExternal );
    
    /** this method may submit
     * mails to the recipients. Multiple mails for the same recipient can be
     * bundled into a single mail if the CollectedMails interface is used */
    public void performAction( Application application,
            PlannedAction action, Document source, MailRecipient[] recipients,
            CollectedMails mails );
    
    /** this variant of the method performAction is invoked if 'splitByUser' 
     * is set to true; the same action will be invoked once per recipient */
    public void performAction( Application application,
            PlannedAction action, Document source, MailRecipient recipient,
            CollectedMails mails );
    
    /** returns zero or more documents which serve as a document source to
     * perform the action for the application server. This may be done if 
     * the action has not been triggered by the application */
    public Collection<Document> getSources( Application application, PlannedAction action );

    /** returns the name of this plugin */
    public String getPluginName();
    
}
