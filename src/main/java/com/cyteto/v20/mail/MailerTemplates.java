/*
 * Defines four document templates for the mail datastore. Mail has sender, recipient, text,
 * reference and attachment fields, plus list, search and form settings. MailText holds Id, Index
 * and ten text chunks. MailFolder lists Mail documents with per-row actions, and MailFolder_SENT
 * changes that list to show recipients. create builds each one as a plain Document, sets its
 * fields and properties, then wraps it in a DocumentBasedTemplate under the same template name.
 */
package com.cyteto.v20.mail;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.gui5.views.MailRowActions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;

import java.util.ArrayList;
import java.util.Collection;

public class MailerTemplates extends TemplateFactory implements MailerFields {

  /**
   * Passed to the superclass here and used as the datastore name in MailerDatastoreConfiguration,
   * so both refer to the same value.
   */
  public static final String DATASTORE_NAME = "Mail";
  /**
   * All four templates built in create are registered under this one name.
   */
  public static final String MAIL_TEMPLATE_NAME = "Mail";


  public MailerTemplates() {

    super( DATASTORE_NAME );
    
  }


  /**
   * Each call builds a fresh list of four templates, in the order Mail, MailText, MailFolder,
   * MailFolder_SENT.
   */
  @Override
  public Collection<DocumentTemplate> create() {

    Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
    
    // Built without an application; it only carries the field definitions and properties that
    // DocumentBasedTemplate wraps.
    Document template = new Document( (Application)null );
    
    template.setType( "Mail" );
    
    template.setProperty( "Icon", "mail" );
    
    // The default view is named by a class string, so renaming or moving MailViewCreator means
    // editing this text; the row-actions class below uses getName and follows refactorings.
    template.setProperty( "DefaultView", new Value( "java:com.cyteto.v20.mail.MailViewCreator" ) );
    
    template.setProperty( DocumentProperty.ConditionalRowActions, MailRowActions.class.getName() );


    // ID
    template.addValue( "Id", new Value( Value.STRING ), true );
    
    // Current owner
    template.addValue( "CurrentOwner", new Value( Value.STRING ), false );
    
    // Type
    template.addValue( "Type", new Value( Value.INTEGER ), false );
    
    // Timestamp
    template.addValue( "Timestamp", new Value( Value.DATETIME ), false );
    
    // Scheduled
    template.addValue( "Scheduled", new Value( Value.DATETIME ), false );
    
    // Sender
    template.addValue( "Sender", new Value( Value.STRING ), false );
    
    // Sender name
    template.addValue( "SenderName", new Value( Value.STRING ), false );
    
    // Recipients
    template.addValue( "Recipients", new Value( Value.COLLECTION ), false );

    // Internal recipients
    template.addValue( "InternalRecipients", new Value( Value.COLLECTION ), false );
    
    // External recipients
    template.addValue( "ExternalRecipients", new Value( Value.COLLECTION ), false );
    
    // Recipient groups
    template.addValue( "RecipientGroups", new Value( Value.COLLECTION ), false );

    // Sent
    template.addValue( "Sent", new Value( false ), false );

    // Read
    template.addValue( "Read", new Value( false ), false );

    // Folder
    template.addValue( "Folder", new Value( Value.STRING ), false );

    // Subject
    template.addValue( "Subject", new Value( Value.STRING ), false );

    // Text0
    template.addValue( "Text0", new Value( Value.STRING ), false );

    // Text1
    template.addValue( "Text1", new Value( Value.STRING ), false );
    
    // Text2
    template.addValue( "Text2", new Value( Value.STRING ), false );
    
    // Text3
    template.addValue( "Text3", new Value( Value.STRING ), false );
    
    // Text4
    template.addValue( "Text4", new Value( Value.STRING ), false );
    
    // Text5
    template.addValue( "Text5", new Value( Value.STRING ), false );
    
    // Text6
    template.addValue( "Text6", new Value( Value.STRING ), false );
    
    // Text7
    template.addValue( "Text7", new Value( Value.STRING ), false );
    
    // Text8
    template.addValue( "Text8", new Value( Value.STRING ), false );
    
    // Text9
    template.addValue( "Text9", new Value( Value.STRING ), false );
    
    // References
    template.addValue( "References", new Value( Value.COLLECTION ), false );

    // Attachments
    template.addValue( "Attachments", new Value( Value.COLLECTION ), false );

    // Search results show Subject first and Timestamp second.
    template.setProperty( "Subject", FieldProperty.ShowInSearchResult, 1 );
    template.setProperty( "Timestamp", FieldProperty.ShowInSearchResult, 2 );
    template.setProperty( "Id", "Size", new Value( 100 ) );

    template.setProperty( "Id", "Descriptive", new Value( false ) );
    
    // Table columns run Read (1), Timestamp (2), Sender and SenderName (both 3), Subject (4).
    template.setProperty( "Read", "TableColumn", new Value( 1 ) );
    template.setProperty( "Read", "ValueBasedFormats", new Value( "MailRead" ) );

    template.setProperty( "Timestamp", "Descriptive", new Value( true ) );
    template.setProperty( "Timestamp", "TableColumn", new Value( 2 ) );
    // Timestamp and, further down, Folder have Enabled set to false.
    template.setProperty( "Timestamp", "Enabled", new Value( false ) );

    template.setProperty( "Sender", "Size", new Value( 250 ) );
    // Sender is loaded early, like Folder, Sent, Read and Type further down.
    template.setProperty( "Sender", "EarlyLoad", true );
    template.setProperty( "Sender", "TextRows", new Value( 1 ) );
    template.setProperty( "Sender", "TextColumns", new Value( 50 ) );
    template.setProperty( "Sender", "TableColumn", new Value( 3 ) );

    template.setProperty( "SenderName", "Size", new Value( 250 ) );
    template.setProperty( "SenderName", "TextRows", new Value( 1 ) );
    template.setProperty( "SenderName", "TextColumns", new Value( 50 ) );
    template.setProperty( "SenderName", "TableColumn", new Value( 3 ) );
    
    template.setProperty( "Recipients", "DefaultType", "STRING" );
    template.setProperty( "Recipients", "DefaultExpanded", true );

    template.setProperty( "InternalRecipients", "DefaultType", "STRING" );
    template.setProperty( "InternalRecipients", "DefaultExpanded", true  );
    // Both recipient collections fire the same RecipientsChanged event on change and hide the list
    // tag, find and new tools.
    template.setProperty( "InternalRecipients", "OnChange", "actionEvent:RecipientsChanged" );
    template.setProperty( "InternalRecipients", "ShowListTag", false );
    template.setProperty( "InternalRecipients", "ShowFind", false );
    template.setProperty( "InternalRecipients", "ShowNew", false );

    template.setProperty( "ExternalRecipients", "DefaultType", "STRING" );
    template.setProperty( "ExternalRecipients", "DefaultExpanded", true  );
    template.setProperty( "ExternalRecipients", "OnChange", "actionEvent:RecipientsChanged" );
    template.setProperty( "ExternalRecipients", "ShowListTag", false );
    template.setProperty( "ExternalRecipients", "ShowFind", false );
    template.setProperty( "ExternalRecipients", "ShowNew", false );

    template.setProperty( "RecipientGroups", "DefaultType", "STRING" );

    template.setProperty( "Folder", "EarlyLoad", new Value( true ) );
    template.setProperty( "Sent", "EarlyLoad", new Value( true ) );
    template.setProperty( "Read", "EarlyLoad", new Value( true ) );
    template.setProperty( "Type", "EarlyLoad", new Value( true ) );
    template.setProperty( "Folder", "Size", new Value( 250 ) );
    template.setProperty( "Folder", "Enabled", new Value( false ) );
    template.setProperty( "Subject", "Size", new Value( 250 ) );
    template.setProperty( "Subject", "Descriptive", new Value( true ) );
    template.setProperty( "Subject", "TableColumn", new Value( 4 ) );
    
    // The bound 10 matches the fields Text0 to Text9; a new Text10 field would get no Size here
    // unless the bound is raised.
    for( int i = 0; i < 10; i++ ) {
      template.setProperty( "Text"+i, "Size", new Value( 250 ) );
    }
    
    // References default to document links and show the linked document types.
    template.setProperty( "References", "DefaultType", "DOCUMENT_LINK" );
    template.setProperty( "References", "ShowDocumentTypes", true );
    template.setProperty( "References", "DefaultExpanded", true );
    template.setProperty( "References", FieldProperty.UnspecifiedLinkType, true );
    // Attachments hide every list tool except remove, and opening an entry fires the OpenFile
    // event.
    template.setProperty( "Attachments", "ShowCopy", false );
    template.setProperty( "Attachments", "DefaultExpanded", true );
    template.setProperty( "Attachments", "ShowExpand", false );
    template.setProperty( "Attachments", "ShowReport", false );
    template.setProperty( "Attachments", "ShowInvert", false );
    template.setProperty( "Attachments", "ShowQuickSearch", false );
    template.setProperty( "Attachments", "ShowNew", false );
    template.setProperty( "Attachments", "ShowFind", false );
    template.setProperty( "Attachments", "ShowCut", false );
    template.setProperty( "Attachments", "ShowPaste", false );
    template.setProperty( "Attachments", "ShowRemove", true );
    template.setProperty( "Attachments", "DefaultType", "STRING" );
    template.setProperty( "Attachments", "OpenAction", "actionEvent:OpenFile" );

    // MailText is the only field added through the four-argument addValue, and its Size of 2500 is
    // ten times the 250 of each TextN field.
    template.addValue( "MailText", new Value( Value.STRING ), false, false );
    
    template.setProperty( "MailText", "Size", new Value( 2500 ) );

    templates.add( new DocumentBasedTemplate( template, MAIL_TEMPLATE_NAME, true ) );
    
    // Second template: MailText documents with Id and Index, each holding ten text fields of size
    // 250.
    template = new Document( (Application)null );
    
    template.setType( "MailText" );
    
    // Values
    
    // ID
    template.addValue( "Id", new Value( Value.STRING ), true );
    
    // Index
    template.addValue( "Index", new Value( Value.INTEGER ), true );
    
    // Text0
    template.addValue( "Text0", new Value( Value.STRING ), false );

    // Text1
    template.addValue( "Text1", new Value( Value.STRING ), false );
    
    // Text2
    template.addValue( "Text2", new Value( Value.STRING ), false );
    
    // Text3
    template.addValue( "Text3", new Value( Value.STRING ), false );
    
    // Text4
    template.addValue( "Text4", new Value( Value.STRING ), false );
    
    // Text5
    template.addValue( "Text5", new Value( Value.STRING ), false );
    
    // Text6
    template.addValue( "Text6", new Value( Value.STRING ), false );
    
    // Text7
    template.addValue( "Text7", new Value( Value.STRING ), false );
    
    // Text8
    template.addValue( "Text8", new Value( Value.STRING ), false );

    // Text9
    template.addValue( "Text9", new Value( Value.STRING ), false );
    
    // Properties
    
    template.setProperty( "Id", "Size", new Value( 100 ) );
    
    // Same bound as the Mail loop; it must equal the number of TextN fields declared above.
    for( int i = 0; i < 10; i++ ) {
      template.setProperty( "Text"+i, "Size", new Value( 250 ) );
    }
    
    templates.add( new DocumentBasedTemplate( template, MAIL_TEMPLATE_NAME, true ) );
    
    
    // Third template: a folder identified by Name, with one collection of the mails it contains.
    template = new Document( (Application)null );

    template.setType( "MailFolder" );
    
    // Mail folder
    
    // Name
    template.addValue( "Name", new Value( Value.STRING ), true );
    
    // Mails
    template.addValue( "MailsInCurrentFolder", new Value( Value.COLLECTION ) );
    
    // The CollectionField configures MailsInCurrentFolder: it accepts only Mail documents, is not
    // enabled, uses list style and hides all tools.
    CollectionField collectionField = new CollectionField( template, "MailsInCurrentFolder" );
    
    collectionField.setAllowedDocumentType( "Mail" );
    // The inbox layout puts Timestamp first, descending, then SenderName, Read and Subject.
    collectionField.setColumnConfig( "Timestamp DESC, SenderName, Read, Subject" );
    collectionField.setEnabled( false );
    collectionField.setStyle( ListStyle.List );
    collectionField.hideAllTools();
    
    
    // Row actions sit at indices 0 to 3 in the order mark read, delete, reply, forward; each fires
    // the actionEvent given as its last argument.
    RowAction rowAction = new RowAction( "MarkRead", "ok", local( "Mail", "Mark read" ), "actionEvent:RowMarkRead" );
    collectionField.addRowAction( 0, rowAction );

    rowAction = new RowAction( "Delete", "cancel", local( "Mail", "Delete" ), "actionEvent:RowDelete" );
    collectionField.addRowAction( 1, rowAction );

    rowAction = new RowAction( "Reply", "reply", local( "Mail", "Reply" ), "actionEvent:RowReply" );
    collectionField.addRowAction( 2, rowAction );

    rowAction = new RowAction( "Forward", "fff_arrow_right", local( "Mail", "Forward" ), "actionEvent:RowForward" );
    collectionField.addRowAction( 3, rowAction );

    
    templates.add( new DocumentBasedTemplate( template, MAIL_TEMPLATE_NAME, true ) );


    // Fourth template: built by passing the finished MailFolder document to the Document
    // constructor, then given its own type and column layout.
    template = new Document( template );
    template.setType( "MailFolder_SENT" );

    // Sent folders show InternalRecipients and ExternalRecipients where the inbox shows
    // SenderName.
    template.setProperty( "MailsInCurrentFolder", "ColumnConfig", new Value( "Timestamp DESC, InternalRecipients, ExternalRecipients, Read, Subject" ) );

    templates.add( new DocumentBasedTemplate( template, MAIL_TEMPLATE_NAME, true ) );
    
    return templates;
    
  }


  /**
   * Builds the row-action captions through Loc.local, category first.
   */
  private LocalizeableObject local( String category, String caption ) {
    
    return Loc.local( category, caption );
    
  }

}
