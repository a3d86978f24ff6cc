package com.cyteto.v20.timedaction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.MailRecipient;

import java.util.List;

/**
 * Plugins which perform stuff which must be performed regularly can use
 * this interface to describe what must be done
 */
public interface PlannedAction {

    /** returns the name of this action */
    String getName();

    /** returns true if the action equals the other action */
    boolean equals(PlannedAction otherAction);

    /** returns the user (or null) if no user has been set */
    User getUser();

    /** returns the complete list of users to which the mail will be sent */
    List<User> getRecipientUsers();

    /** returns the execution type of this action */
    TimedActionExecutionType getExecutionType();

    /** returns the plugin name */
    String getPluginName();

    /** returns a list of recipients which should be informed when the
     * timed action has been performed */
    MailRecipient[] getRecipients(Application app, boolean addressHEInternal, boolean addressHEExternal);

    /** returns the subject of the mail which will be sent to the recipients */
    String getMailSubject();

    /** returns the message of the mail which will be sent to the recipients */
    String getMailMessage();

    /** returns additional information to be included in the mail which will be sent to the recipients */
    DocumentLink getAdditionalInformation();

    /** returns a unique name of the document type to which this action applies */
    String getDocumentType();

    /** returns an additional configuration link, e.g. for Chart Plugin */
    DocumentLink getConfiguration();

    /**
     * returns an extra directory for chart results, used alongside the configuration link
     */
    String getAdditionalChartResultDirectory();

    /** returns a text which is used in some plugins */
    String getText();

    /** returns a query to be performed (for query plugin) */
    String getProfiquery();
    
    /** 
     * returns a flag indicating whether a mail for an empty query result list should be send
     * @return flag indicating whether a mail for an empty query result list should be send
     */
    boolean getIgnoreEmptyResult();

    /** returns the description string which is displayed in a list of PlannedAction objects */
    String getDescription();

}
