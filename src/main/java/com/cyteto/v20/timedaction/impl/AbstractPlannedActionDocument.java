/*
 * Wraps a stored timed-action document as a PlannedAction. The constructor reads most values
 * straight from the document and resolves the recipient users at once, from group specs in
 * Usergroup and from direct links in Recipient. The action's user and the additional-information
 * link are resolved on access instead. getRecipients turns the collected users into internal and
 * external mail recipients, depending on its two flags and the execution type. Subclasses pass
 * their document to the constructor and read further values of their own from the protected
 * document field.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionExecutionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base, so concrete actions are created only through subclasses such as
 * ApplicationEventDocument.
 */
public abstract class AbstractPlannedActionDocument implements PlannedAction {

    private User user;
    private String pluginName;
    private List<User> recipientUsers;
    private TimedActionExecutionType executionType;
    private String mailSubject;
    private String mailMessage;
    private DocumentLink additionalInformation;
    private String documentType;
    private DocumentLink configuration;
    private String additionalChartResultDirectory;
    private String text;
    private String profiquery;
    private boolean ignoreEmptyResult;
    /**
     * Kept after construction because the lazy getters, getRecipients and loadDocument still read
     * its client id, application and values.
     */
    protected Document document;
    private boolean userLoaded = false;
    private String description = null;
    private String name;


    /**
     * getUsers runs before the plain values are read; it needs only the document's application and
     * client id, not any field of this object.
     */
    protected AbstractPlannedActionDocument( Document document ) {
        this.document = document;

        this.recipientUsers = getUsers( document );
        // getRecipients treats a null execution type like TimedActionExecutionType.User.
        executionType = TimedActionExecutionType.getTypeByName( document.stringValue( "ExecutionType") );

        name = document.stringValue( "TimedAction" );
        mailSubject = document.stringValue( "MailSubject" );
        mailMessage = document.stringValue( "MailMessage" );
        pluginName = document.stringValue( "Option" );
        documentType = document.stringValue( "DocumentType" );
        configuration = document.documentLinkValue( "Configuration" );
        additionalChartResultDirectory = document.stringValue( "ChartResultPath" );
        text = document.stringValue( "Text" );
        profiquery = document.stringValue( "ProfiQuery" );
        ignoreEmptyResult = document.booleanValue( "IgnoreEmptyResult" );

        // Description stays null both when the document has no such value and when the value is
        // present but null, so callers never see a string built from a null value.
        if ( document.hasValue( "Description" ) && !document.getValue( "Description" ).isNull() ) {
            description = document.stringValue( "Description" );
        }

    }


    /**
     * Set to true before the lookup in getAdditionalInformation, so a document with no additional
     * information is looked up only once and null is returned after that.
     */
    private boolean additionalInformationLoaded = false;


    /**
     * Two actions are equal when their TimedAction names match; none of the other values are
     * compared.
     */
    @Override
    public boolean equals( PlannedAction other ) {
        return name.equals( other.getName() );
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public User getUser() {
        if ( !userLoaded ) {
            loadActionUser();
        }

        return user;
    }

    @Override
    public List<User> getRecipientUsers() {
        return recipientUsers;
    }

    @Override
    public TimedActionExecutionType getExecutionType() {
        return executionType;
    }


    /**
     * An explicit User link wins; the document's owner from the access manager is the fallback.
     */
    private void loadActionUser() {

        Application application = document.getApplication();

        User actionUser = null;

        DocumentLink userLink = document.documentLinkValue( "User" );
        if ( userLink != null ) {
            DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
            actionUser = directoryService.getUser( document.getClientId(), userLink );
        }

        // Covers both a missing User link and a link the directory service cannot resolve to a
        // user.
        if ( actionUser == null ) {
            AccessManager accessManager = application.getAccessManager();
            actionUser = accessManager.getOwner( document );
        }

        user = actionUser;
    }

    @Override
    public String getPluginName() {
        return pluginName;
    }


    /**
     * For a null or User execution type the users collected at construction are used; for any
     * other type the application's user is the only recipient. Each user is remapped to a
     * directory entity, and recipients point to that entity. Example: internalMail false,
     * externalMail true, and a user whose email is "  " logs a warning and adds an internal
     * recipient instead. With both flags false the array is empty.
     */
    @Override
    public MailRecipient[] getRecipients( Application application, boolean internalMail, boolean externalMail ) {

        String clientId = document.getClientId();
        DirectoryService directoryService =
                application.getComponentOfType( DirectoryService.class );

        List<MailRecipient> recipients = new ArrayList<MailRecipient>();

        // This local shadows the field of the same name; only the branch below decides which users
        // are used.
        List<User> recipientUsers = new ArrayList<User>();
        if ( getExecutionType() == null || getExecutionType() == TimedActionExecutionType.User ) {
            recipientUsers = getRecipientUsers();
        }
        else {
            recipientUsers.add( application.getUser() );
        }

        for ( User recipientUser : recipientUsers ) {
            Document recipientEntity = directoryService.remapUser( recipientUser );

            if ( internalMail ) {
                recipients.add( new EntityBasedInternalRecipient(
                        clientId,
                        directoryService,
                        application.getAccessManager(),
                        new DocumentLink( recipientEntity ) ) );
            }

            if ( externalMail ) {

                String email = recipientUser.getEmail();
                // Trimming first means an address of only spaces counts as missing.
                if ( email != null && email.trim().length() > 0 ) {
                    recipients.add( new EntityBasedExternalRecipient(
                            directoryService, clientId, new DocumentLink( recipientEntity ) ) );
                }
                else {
                    BsmLogger.logger.warn( "No email address found for user " + recipientUser );

                    if ( !internalMail ) {
                        /**
                         * This recipient user has no email address, so the user
                         * is informed internally instead; otherwise the message
                         * would be lost.
                         */
                        recipients.add( new EntityBasedInternalRecipient(
                                clientId,
                                directoryService,
                                application.getAccessManager(),
                                new DocumentLink( recipientEntity ) ) );
                    }

                }

            }
        }

        return recipients.toArray( new MailRecipient[recipients.size()] );
    }


    /**
     * Group members come first, then direct recipients, with no de-duplication: a user named both
     * in a group and as a recipient appears twice. A missing Usergroup or Recipient collection is
     * treated as empty by the loop conditions.
     */
    private List<User> getUsers( Document document ) {
        List<User> allUsers = new ArrayList<User>();

        String clientId = document.getClientId();

        Application application = document.getApplication();
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        AccessManager accessManager = application.getAccessManager();

        ValueList usergroups = document.collectionValue( "Usergroup" );
        for ( int i = 0; usergroups != null && i < usergroups.size(); i++ ) {
            String usergroup = usergroups.get( i ).stringValue();
            List<User> users = getAllUsers(
                    document.getClientId(), usergroup, application, 
                    directoryService, accessManager );
            allUsers.addAll( users );
        }

        ValueList recipients = document.collectionValue( "Recipient" );
        for ( int i = 0; recipients != null && i < recipients.size(); i++ ) {
            DocumentLink link = recipients.get( i ).documentLinkValue();
            // Access control is switched off on the link before the lookup. A link that resolves
            // to no user is skipped silently.
            link.setAccessControl( false );
            User user = directoryService.getUser( clientId, link );
            if ( user != null ) {
                allUsers.add( user );
            }
        }

        return allUsers;

    }


    /**
     * groupSpec has the form "type:name", with both parts trimmed; for example "Group : 42" gives
     * type "Group" and name "42". A spec without a colon is logged and yields an empty list. For
     * type "Group" the text that J.beforeFirst returns for " (" must parse as an integer group id.
     * Any other type is passed to the TimedActionsRecipientGroups component, and the result is
     * empty when that component is not registered.
     */
    private List<User> getAllUsers( String clientId,
            String groupSpec,
            Application application, 
            DirectoryService directoryService, AccessManager accessManager ) {
        List<User> users = new ArrayList<>();

        // Splits at the first colon only, so "Role:a:b" gives type "Role" and name "a:b".
        int index = groupSpec.indexOf( ":" );
        if ( index == -1 ) {
            application.log( "Group '" + groupSpec + "' as referenced in '" + document + "' does not exist" );
            return users;
        }

        String groupType = groupSpec.substring( 0, index ).trim();
        String groupName = groupSpec.substring( index + 1 ).trim();

        if ( groupType.equals( "Group" ) ) {

            Integer id = null;
            String idStr = J.beforeFirst( groupName, " (" );
            try {
                id = Integer.valueOf( idStr );
            } catch ( NumberFormatException e ) {
                // On a parse failure id stays null, so the lookup below is skipped and the list
                // comes back empty.
                application.log( "Wrong group name '" + groupName + "' in '" + document + "'" );
            }

            if ( id != null ) {
                Group group = accessManager.getGroupById( clientId, id );
                if ( group != null ) {
                    users.addAll( accessManager.getUsers( group, true ) );
                }
                else {
                    application.log( "Group '" + id + "' as referenced in '" + document + "' does not exist" );
                }
            }

        }
        else {

            TimedActionsRecipientGroups groups = 
                    application.getComponentOfType( TimedActionsRecipientGroups.class );

            if ( groups != null ) {
                users.addAll( groups.getUsers( groupType, groupName ) );
            }

        }

        return users;
    }

 
    /**
     * Reloads this action's own TimedAction document by its name, with access control off on the
     * link. DataNotFoundException reaches the caller; an AccessException is rethrown unchecked.
     */
    protected Document loadDocument( Application application ) throws DataNotFoundException {

        DocumentLink documentLink =
                new DocumentLink(
                "Default",
                "TimedAction",
                new Value( getName() ) );
        documentLink.setAccessControl( false );

        try {
            return application.getDocument(
                    document.getClientId(),
                    documentLink,
                    false );
        } catch ( AccessException ex ) {
            throw new RuntimeException( ex );
        }
    }


    @Override
    public String getMailSubject() {
        return mailSubject;
    }


    @Override
    public String getMailMessage() {
        return mailMessage;
    }


    /**
     * The link is built from the loaded document and then detached with setDocument(null), so the
     * cached link does not hold a reference to the loaded document.
     */
    @Override
    public DocumentLink getAdditionalInformation() {
        if ( !additionalInformationLoaded ) {
            additionalInformationLoaded = true;
            Document addInfoDocument = document.getAdditionalInformation( false );
            if ( addInfoDocument != null ) {
                additionalInformation = addInfoDocument.createDocumentLink();
                additionalInformation.setDocument( null );
            }
        }
        return additionalInformation;
    }


    @Override
    public String getDocumentType() {
        return documentType;
    }


    @Override
    public DocumentLink getConfiguration() {
        return configuration;
    }


    @Override
    public String getAdditionalChartResultDirectory() {
        return additionalChartResultDirectory;
    }


    @Override
    public String getText() {
        return text;
    }


    /**
     * Empty hook; a subclass can override it to react when its action has finished.
     */
    public void notifyFinished() {
    }


    @Override
    public String getProfiquery() {
        return profiquery;
    }


    @Override
    public boolean getIgnoreEmptyResult() {
        return ignoreEmptyResult;
    }


    @Override
    public String getDescription() {
        return description;
    }


}
