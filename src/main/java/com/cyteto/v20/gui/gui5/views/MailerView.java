/*
 * A mail client view that shows one mail document in a form whose layout follows the mail's
 * folder, next to a list of the mails in the currently selected folder. Toolbar and list events
 * arrive as action strings in performAction, which dispatches to private action methods; each
 * returns the name of a folder whose contents changed, or null, and performAction then reloads
 * that folder and redraws the list if it is the folder on display. The folder set, the selected
 * folder and the list document live in a Mails object stored in the application's data under
 * appDataKey, so every MailerView of one application shares them. Folder drop-down options, folder
 * captions with unread and total counts, and the list's row actions are also built here.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AddressbookView;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.DefaultDropDownOptions;
import com.cyteto.v20.gui.SimpleUploadDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Field;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailFolder;
import com.cyteto.v20.mail.MailMove;
import com.cyteto.v20.mail.MailSearch;
import com.cyteto.v20.mail.MailView;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.pop3.POP3;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MailerView extends AbstractDocumentView {

   public static Gui5Ref REF = new Gui5Ref( "Mailer" );

   /**
    * Key for the shared Mails state in the application's data; getMails creates the entry on first
    * use.
    */
   public static final String appDataKey = "Gui5Mails";

   /**
    * Only the INBOX list uses these columns; every other folder, user folders included, shows the
    * recipient columns below.
    */
   private final static String INCOMING_COLUMNS = "Subject, SenderName, Timestamp";

   private final static String OUTGOING_COLUMNS = "Subject, InternalRecipients, ExternalRecipients, Timestamp";

   /**
    * Folder-specific toolbar buttons, keyed by folder name; createActions looks them up by
    * layoutName and fetches each Action from all by these names, so every entry must name an
    * action registered through addAction. Folders not listed here, such as user-created ones, get
    * no folder-specific buttons.
    */
   public static Map<String, List<String>> toolbarActions = new HashMap<>();

   static {

      {
         // Each block builds its own list, so no two folders share one mutable list.
         List<String> list = new ArrayList<>();
         toolbarActions.put( "DRAFTS", list );
         list.add( "Send" );
         list.add( "Save" );
         list.add( "Adressbook" );
         list.add( "Check" );
         list.add( "Attachments" );
      }

      {
         List<String> list = new ArrayList<>();
         toolbarActions.put( "SCHEDULED", list );
         list.add( "Send" );
         list.add( "Save" );
         list.add( "Adressbook" );
         list.add( "Check" );
      }

      {
         List<String> list = new ArrayList<>();
         toolbarActions.put( "SENT", list );
         list.add( "Remove" );
         list.add( "Forward" );
      }

      {
         List<String> list = new ArrayList<>();
         toolbarActions.put( "INBOX", list );
         list.add( "Save" );
         list.add( "Remove" );
         list.add( "Move" );
         list.add( "Reply" );
         list.add( "ReplyToAll" );
         list.add( "Forward" );
      }

   }

   protected BsmMailer mailServer;
   protected DirectoryService directoryService;
   /**
    * The mail being shown, wrapping the view's document; it is (re)built in beforeCreatingLayout
    * and used by every action method.
    */
   protected PersistentMail mail;
   protected Mails mails;
   /**
    * Wraps the same mail; used after saves and uploads to refresh the attachment list.
    */
   protected MailView helper;
   private SimpleUploadDialog uploadDialog;

   /**
    * The ref argument is not used: a blank document is created, and because its type is not
    * "Mail", beforeCreatingLayout later replaces it with a new draft.
    */
   public MailerView( Application application, Gui5Ref ref ) {
      this( new Document( application ) );
   }

   /**
    * mails must be set before showCurrentList, which reads it; a view opened on anything other
    * than a Mail document also pushes the current folder's list to the client at once.
    */
   public MailerView( Document document ) {
      super( document, true, true );
      setActionListener( new ActionListenerHelper( this ) );
      mails = getMails( application );
      if ( ! "Mail".equals( document.getType() ) ) {
         showCurrentList( false );
      }
   }

   private String getMailListColumns() {
      if ( J.equal( mails.getFolderName(), "INBOX" ) ) {
         return INCOMING_COLUMNS;
      } else {
         return OUTGOING_COLUMNS;
      }
   }

   @Override
   protected void beforeCreatingLayout() {

      directoryService = application.getComponentOfType( DirectoryService.class );
      mailServer = application.getComponentOfType( BsmMailer.class );

      // A non-mail document means a new mail: a draft is created in DRAFTS and takes over the
      // view's document and ref, so from here on the view edits that draft.
      if ( ! "Mail".equals( getDocument().getType() ) ) {
         mail = PersistentMail.createNew( application, Mail.TYPE_MAIL, "DRAFTS" );
         setDocument( mail.getDocument() );
         setRef( new Gui5Ref( mail.getDocument() ) );
      }

      // Rebuilt from the possibly replaced document; layoutName takes the mail's folder, which
      // also picks the folder-specific toolbar in createActions.
      mail = new PersistentMail( getDocument() );
      layoutName = mail.getFolder();

      helper = new MailView( mail );

      // The non-persistent document carries the UI wiring: BeforeShow calls beforeShow, which
      // marks the mail read, and currentFolder is the folder selector whose confirmations are
      // routed back as action events.
      Document npDoc = getNonPersistentDocument();
      npDoc.setProperty( "BeforeShow", "actionEvent:beforeShow" );
      npDoc.addValue( "currentFolder", new Value( layoutName ) );
      npDoc.setProperty( "currentFolder", "Null", false );
      npDoc.setProperty( "currentFolder", "OnConfirm", "actionEvent: " );
      // actionSave writes this field back into the mail with setText, so edits to the text survive
      // only through a save.
      getDocument().setValue( "MailText", mail.getDisplayText() );
   }

   /**
    * Actions created for this view, keyed by their action name. The map is filled once, on
    * the first createActions call.
    */
   private Map<String, Action> all = new HashMap<>();

   @Override
   protected AbstractDocumentView createNewInstanceForReopen() {
      return new MailerView( getDocument() );
   }

   /**
    * Creates the action and also records it in all, so createActions can pick it for the
    * folder-specific part of the toolbar.
    */
   private Action addAction( String actionName, String icon, boolean iconOnly, String category, String tip ) {
      Action action = createAction( actionName, icon, iconOnly, category, tip );
      all.put( action.getAction(), action );
      return action;
   }

   /**
    * The action string routes a click back to this view by its ref and the given name; the caption
    * is looked up under category, or under "Tooltip" when category is null.
    */
   private Action createAction( String actionName, String icon, boolean iconOnly, String category, String tip ) {
      Action action = new Action( ActionString.viewAction( getRef(), actionName ) );
      action.setIcon( GUI5.iconUrl( icon, false ) );
      action.setCaption( application.getCaption( category != null ? category : "Tooltip", tip ) );
      action.setIconOnly( iconOnly );
      return action;
   }

   @Override
   public void createActions( Gui5Application application, Gui5Ref ref, Reply reply ) {

      Toolbar toolbar = new Toolbar();

      // The shared actions are built once per view instance; New, Reload, Pop3 and Find below are
      // recreated on each call and always shown.
      if ( all.isEmpty() ) {

         addAction( "Save", "save", true, "Mail", "Save Mail" );
         addAction( "Remove", "cancel", true, null, "Delete the document" );
         addAction( "Move", "mail_to_folder", true, null, "Move the document to another folder" );
         addAction( "Adressbook", "adressbook", true, "Mail", "Addressbook" );
         addAction( "Attachments", "fff_attach", true, null, "Attachments" );
         addAction( "Check", "checkRecipients", true, null, "check Recipients" );
         addAction( "Send", "send", true, "Mail", "Send mail" );

         addAction( "Reply", "reply", true, "Mail", "Reply" );
         addAction( "ReplyToAll", "replyToAll", true, "Mail", "Reply to all" );
         addAction( "Forward", "fff_arrow_right", true, "Mail", "Forward" );

         addAction( "MarkAsRead", "markAsRead", true, null, "Mark read" );
         addAction( "MarkAsUnread", "markAsUnread", true, null, "Mark unread" );

      }

      // The folder selector placed in the toolbar; its confirmation is handled in performAction as
      // action "confirm" with field name currentFolder.
      Field field = new Field();
      field.name = "currentFolder";
      field.setXtype( Xtype.STRING );
      field.setConfirmable( true );

      toolbar.addAction( createAction( "New", "new", true, "Mail", "New Mail" ) );
      toolbar.addAction( createAction( "Reload", "reloadFolder", true, null, "Reload folders" ) );
      toolbar.addAction( createAction( "Pop3", "retrieve", true, null, "Get mails from POP3-Server" ) );
      toolbar.addAction( createAction( "Find", "find", true, null, "Find mails" ) );

      toolbar.addSeparator();

      toolbar.addField( field );

      toolbar.addSeparator();

      // A folder without an entry yields an empty list, so a user folder shows only the general
      // actions and the selector.
      for ( String name : toolbarActions.getOrDefault( layoutName, new ArrayList<>() ) ) {
         toolbar.addAction( all.get( name ) );
      }

      reply.getValues().addValue( ref, toolbar );
   }

   /**
    * Opens a new draft in its own view and returns DRAFTS so performAction reloads that folder;
    * null after a failure means no reload.
    */
   private String actionNew() {
      try {
         PersistentMail mail = PersistentMail.createNew( application, Mail.TYPE_MAIL, "DRAFTS" );
         application.show( mail.getDocument() );
         return "DRAFTS";
      } catch ( ApplicationException e ) {
         application.log( e );
         return null; /* TODO show message */
      }
   }

   /**
    * Reloads every folder except the current one and returns the current name; performAction
    * passes that name to mails.reloadFolder, which reloads the current folder there and lets the
    * list be redrawn.
    */
   private String actionReload() {
      // TODO restore selected folder
      String current = mails.getFolder().getName();
      for ( MailFolder folder : mails.getFolders() ) {
         if ( ! current.equals( folder.getName() ) ) {
            folder.reload( application );
         }
      }
      return current;
   }

   /**
    * Maps the user to a directory entry and imports that person's POP3 mail; on success it
    * delegates to actionReload. Null is returned when the user has no entry or the import throws.
    */
   private String actionPop3() {
      Document employee = directoryService.remapUser( application.getUser() );
      if ( employee != null ) {
         try {
            POP3.importPersonalPop3Mail( employee );
            return actionReload();
         } catch ( Exception e ) {
            application.log( e );
            return null; /* TODO show message */
         }
      }
      return null;
   }

   private void actionFind() {
      application.showDialog( new MailSearch( application ) );
   }

   /**
    * Attachments are synced before saving so removed ones are dropped first; the returned folder
    * triggers a reload, and actionSend treats a null return as a failed save and stops.
    */
   private String actionSave() {
      syncAttachments();
      try {
         mail.setText( getDocument().stringValue( "MailText" ) );
         mail.save();
         mailServer.wasSaved( application, mail );
         helper.refreshAttachmentList();
         return mail.getFolder();
      } catch ( BsmException e ) {
         application.log( e );
         return null; /* TODO show error message */
      }
   }

   /**
    * The Attachments field holds file references parsed into registered file ids; their file names
    * are collected, and any mail attachment whose name is not among them is removed. Example: the
    * field lists a.pdf while the mail holds a.pdf and b.txt, so b.txt is removed. Matching is by
    * file name only, an absent field removes every attachment, and ids with no registered file add
    * no name.
    */
   private void syncAttachments() {

      Document document = getDocument();
      Set<String> fileNames = new HashSet<>();

      if ( document.has( "Attachments" ) ) {
         ValueList list = document.collectionValue( "Attachments" );
         for ( int i = 0; i < list.size(); i ++ ) {
            String name = list.get( i ).stringValue();
            long fileId = FileServlet.parseFileId( name );
            File file = application.getRegisteredFile( fileId );
            if ( file != null ) {
               fileNames.add( file.getName() );
            }
         }
      }

      // Removals are collected first and applied afterwards, so removeAttachment does not change
      // the collection while it is being iterated.
      HashSet<File> deletables = new HashSet<>();
      Iterator<File> i = mail.getAttachments().iterator();
      while ( i.hasNext() ) {
         File file = i.next();
         if ( ! fileNames.contains( file.getName() ) ) {
            deletables.add( file );
         }
      }
      for ( File file : deletables ) {
         mail.removeAttachment( file );
      }
   }

   // --- Remove mail
   private String actionDelete() {
      try {

         // The view is closed and its dock entry removed only after delete succeeds; if it throws,
         // the view stays open and null means no reload.
         mail.delete( ArchiveManagerContainer.DEFAULT );
         mailServer.wasDeleted( application, mail );
         application.close( this );
         ((Gui5Application)application).getDock().remove( ActionString.open( getRef() ) );
         return mail.getFolder();

      } catch ( BsmException e ) {
         application.log( e );
         return null; /* TODO show error message */
      }
   }

   private void actionMove() {
      // The dialog gets both the mail and this view.
      application.showDialog( new MailMove( application, mail, this ) );
   }

   /**
    * Resolves recipients against the directory and access manager, writing problems to an
    * in-memory log that is shown on failure; the boolean gates actionSend, while callers from
    * setFieldValue and performAction ignore it.
    */
   private boolean actionCheck() {
      MemoryLog checkLog = new MemoryLog( application );
      if ( ! mail.resolveRecipients( application.getClientId(), directoryService, application.getAccessManager(), checkLog ) ) {
         showLog( checkLog, false, true );
         return false;
      } else {
         return true;
      }
   }

   /**
    * Target of the send-without-subject confirmation; force skips only the subject test,
    * recipients are still checked, and the returned folder is discarded, so no folder reload
    * follows.
    */
   public void actionSendForce() {
      actionSend( true );
   }

   // --- Send mail
   private String actionSend() {
      return actionSend( false );
   }

   /**
    * Steps run in order: recipients or recipient groups present, then a non-blank subject or
    * force, then the recipient check, sender, save, send and log display. Example: a subject of
    * two spaces without force opens the confirm dialog and returns null; answering yes calls
    * actionSendForce.
    */
   private String actionSend( boolean force ) {

      if ( mail.getRecipients().size() > 0 || mail.getRecipientGroups().size() > 0 ) {

         String subject = mail.getSubject();

         // && binds tighter than ||, so force alone passes this test, and a null subject never
         // reaches trim.
         if ( force || subject != null && subject.trim().length() > 0 ) {

            if ( actionCheck() ) {

               // The sender is set before saving so the stored mail carries it.
               mail.setSender( MailUtils.getRecipient( application ) );

               if ( actionSave() == null ) {
                  return null;
               }

               MemoryLog log = new MemoryLog( application );
               mailServer.send( mail, log );

               showLog( log );

               // SENT is reloaded afterwards; the folder returned by actionSave is not reloaded on
               // this path.
               return "SENT";
            }

         } else {
            showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                        application.getCaption( "Mail", "Really send mail without subject" ) + "?",
                                        "actionEvent:actionSendForce",
                                        ViewDialog.yesNoOptions(),
                                        ViewDialog.yesNoCaptions( application ) ) );
         }

      } else {
         showError( application.getCaption( "Mail", "Recipients Missing" ) ); // TODO
         // custom
      }

      // Null means no folder reload. This happens when a check or the save fails, when a dialog is pending, or
      // when recipients are missing.
      return null;
   }

   /**
    * Builds a reply with the current user as sender and opens it in its own view; null is returned
    * since no folder has changed yet.
    */
   private String actionReply() {
      try {
         PersistentMail reply = new PersistentMail( mail.reply( MailUtils.getRecipient( application ) ), application );
         application.show( reply.getDocument() );
      } catch ( ApplicationException e ) {
         application.log( e );
         showError( e, "Cannot reply to mail " ); // TODO custom message
      } catch ( IOException e ) {
         application.log( e );
         showError( e, "Cannot reply to mail " ); // TODO custom message
      }
      return null;
   }

   /**
    * Same pattern as actionReply, with every recipient of the original included by replyAll.
    */
   private String actionReplyToAll() {
      try {
         PersistentMail reply = new PersistentMail( mail.replyAll( MailUtils.getRecipient( application ) ), application );
         application.show( reply.getDocument() );
      } catch ( ApplicationException e ) {
         application.log( e );
         showError( e, "Cannot reply to mail " ); // TODO custom message
      } catch ( IOException e ) {
         application.log( e );
         showError( e, "Cannot reply to mail " ); // TODO custom message
      }
      return null;
   }

   /**
    * Same pattern as actionReply, with forward building the new mail.
    */
   private String actionForward() {
      try {
         PersistentMail reply = new PersistentMail( mail.forward( MailUtils.getRecipient( application ) ), application );
         application.show( reply.getDocument() );
      } catch ( ApplicationException e ) {
         application.log( e );
         showError( e, "Cannot reply to mail " ); // TODO custom message
      } catch ( IOException e ) {
         application.log( e );
         showError( e, "Cannot reply to mail " ); // TODO custom message
      }
      return null;
   }

   /**
    * Acts only when the read flag actually changes and the document is persistent, so showing an
    * unsaved draft never saves it. Example: showing an unread INBOX mail sets read, saves, redraws
    * the list and returns INBOX. A failed save is only logged; the list is still redrawn and the
    * folder still returned.
    */
   private String actionReadState( boolean state ) {
      if ( mail.getRead() != state &&
           mail.getDocument().getChangeState().isPersistent() ) {
         mail.setRead( state );
         try {
            mail.save();
            mailServer.wasSaved( application, mail );
            helper.refreshAttachmentList();
         } catch ( BsmException e ) {
            application.log( e );
         }
         showCurrentList( true );
         return mail.getFolder();
      } else {
         return null;
      }
   }

   // Uploads into a temporary directory; the uploaded files are attached to the mail
   private void actionAttachments() {
      try {
         // Files are uploaded into a fresh temporary directory; when the upload completes, the
         // listener attaches each regular file found there, closes the dialog, removes the
         // directory and refreshes the attachment list.
         File targetDir = FileUtils.createTempDir( "mail-attachment", "upload" );
         String header = application.getCaption( "Tooltip", "Attachments" );
         String message = application.getCaption( "Application", "Please select" );

         uploadDialog = new SimpleUploadDialog( application, header, message, null, -1, -1, targetDir, new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception {
               File[] uploadedFiles = uploadDialog.getTargetDir().listFiles();
               for ( int i = 0; i < uploadedFiles.length; i ++ ) {
                  File file = uploadedFiles[ i ];
                  // Subdirectories in the upload directory are skipped; each attached file is
                  // marked for deletion when the JVM exits.
                  if ( file.isFile() ) {
                     file.deleteOnExit();
                     mail.addAttachment( file );
                  }
               }
               application.close( uploadDialog.getView() );
               FileUtils.rmdir( uploadDialog.getTargetDir() );
               helper.refreshAttachmentList();
            }
         }, "Upload" );

      } catch ( IOException e ) {
         application.log( e );
      }

   }

   // - Actions

   public void beforeShow( ActionEvent e, View view ) {
      // Called through the BeforeShow property set in beforeCreatingLayout; the returned folder is
      // ignored.
      actionReadState( true ); // mark the mail as read when shown
   }

   public void moveToNew( ActionEvent e, View view ) {
   }

   public void moveToExisting( ActionEvent e, View view ) {
   }

   @Override
   public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply ) {

      String folder = null;

      // This check is independent of the chain below, so a listOpen event also falls through to
      // super.performAction after its href is added.
      if ( "listOpen".equals( action ) && "Attachments".equals( fieldName ) ) {
         String caption = "" + params.get( "entry" );
         reply.getHrefs().add( caption + "|startFile?f=" + caption );
      }

      // Confirming the folder selector only redraws the list from cached data, without reloading.
      if ( "confirm".equals( action ) && "currentFolder".equals( fieldName ) ) {
         showCurrentList( false );

      } else if ( "New".equals( action ) ) {
         folder = actionNew();
      } else if ( "Reload".equals( action ) ) {
         folder = actionReload();
      } else if ( "Pop3".equals( action ) ) {
         folder = actionPop3();
      } else if ( "Find".equals( action ) ) {
         actionFind();

      } else if ( "Save".equals( action ) ) {
         folder = actionSave();
      } else if ( "Remove".equals( action ) ) {
         folder = actionDelete();
      } else if ( "Move".equals( action ) ) {
         actionMove();

      } else if ( "Adressbook".equals( action ) ) {
         application.show( new AddressbookView( application, directoryService, mail, this ) );
      } else if ( "Attachments".equals( action ) ) {
         actionAttachments();
      } else if ( "Check".equals( action ) ) {
         actionCheck();
      } else if ( "Send".equals( action ) ) {
         folder = actionSend();

      } else if ( "Reply".equals( action ) ) {
         folder = actionReply();
      } else if ( "ReplyToAll".equals( action ) ) {
         folder = actionReplyToAll();
      } else if ( "Forward".equals( action ) ) {
         folder = actionForward();

      } else if ( "MarkAsRead".equals( action ) ) {
         folder = actionReadState( true );
      } else if ( "MarkAsUnread".equals( action ) ) {
         folder = actionReadState( false );

      } else {
         super.performAction( application, action, ref, fieldName, params, reply );
      }

      // Example: Send returns SENT and SENT is reloaded; if the user is viewing INBOX, only SENT's
      // folder data refreshes and the list stays unchanged, while if SENT is on display the list
      // is redrawn from the freshly loaded mails.
      if ( folder != null ) {
         mails.reloadFolder( folder );
         if ( folder.equals( mails.getFolderName() ) ) {
            showCurrentList( false );
         }
      }
   }

   @Override
   public Value getFieldValue( String name ) {
      return super.getFieldValue( name );
   }

   @Override
   public void setFieldValue( String name, Value value ) {
      // The superclass stores the value first; a new folder then switches the shared Mails and
      // redraws, and editing either recipient field rechecks recipients at once, showing the log
      // on failure.
      super.setFieldValue( name, value );
      if ( "currentFolder".equals( name ) ) {
         String folder = value.stringValue();
         mails.changeFolder( folder );
         showCurrentList( false );
      } else if ( name.equals( "InternalRecipients" ) ||
                  name.equals( "ExternalRecipients" ) ) {
         actionCheck();
      }
   }

   /**
    * reload true forces the folder to be reloaded before the list is sent; the column set follows
    * the selected folder, and the list goes out in the current transaction.
    */
   public void showCurrentList( boolean reload ) {
      CollectionDocument listOfMails = mails.getMails( reload );
      listOfMails.setProperty( "Entries", FieldProperty.ColumnConfig, getMailListColumns() );
      Gui5Application gui5App = (Gui5Application) application;
      gui5App.showListDocument( gui5App.getCurrentTransaction(), listOfMails, null );
   }

   /**
    * The shared Mails is created lazily, starting at INBOX, and reused by all later views of this
    * application.
    */
   private Mails getMails( Application application ) {
      Mails mails = (Mails) application.getData( appDataKey );
      if ( mails == null ) {
         mails = new Mails( "INBOX" );
         application.putData( appDataKey, mails );
      }
      return mails;
   }

   @Override
   public boolean hasOptions( String name ) {
      if ( "currentFolder".equals( name ) ) {
         return true;
      } else {
         return super.hasOptions( name );
      }
   }

   @Override
   public ValueList getOptions( String name ) {
      ValueList options = null;
      if ( "currentFolder".equals( name ) ) {
         options = new ValueList();
         for ( MailFolder folder : mails.getFolders() ) {
            options.add( folder.getName() );
         }
         return options;
      } else {
         return super.getOptions( name );
      }
   }

   @Override
   public DropDownOptions getDropDownOptions( String name ) {
      if ( "currentFolder".equals( name ) ) {
         return new FolderOptions( this, name );
      } else {
         return super.getDropDownOptions( name );
      }
   }

   @Override
   public LocalizeableObject getDisplayValue( String name ) {
      if ( "currentFolder".equals( name ) ) {
         return new LocalizedString( null, getFolderCaption( getFieldValue( name ).stringValue() ) );
      } else {
         return super.getDisplayValue( name );
      }
   }

   /**
    * Expects name to be a loaded folder; the result appends unread and total counts, for example a
    * caption C with 3 unread of 20 mails becomes "C (3/20)".
    */
   protected String getFolderCaption( String name ) {
      MailFolder folder = mails.getFolder( name );
      String caption = folder.getCaption();
      return caption + " (" + folder.getUnreadCount( application ) + "/" + folder.size( application ) + ")";
   }

   /**
    * The drop-down caption carries the counts, while the display value in a list column is the
    * plain folder caption, untranslated.
    */
   class FolderOptions extends DefaultDropDownOptions {

      public FolderOptions( View view, String fieldName ) {
         super( view, fieldName );
      }

      @Override
      public String getCaption( Value value ) {
         return getFolderCaption( value.stringValue() );
      }

      @Override
      public LocalizeableObject getDisplayValue( Document document, String column ) {
         MailFolder folder = mails.getFolder( document.stringValue( column ) );
         return Loc.untranslated( folder.getCaption() );
      }

   }

   /**
    * Holds the folder map in insertion order, the selected folder's name and MailFolder, and one
    * CollectionDocument reused for the list and refilled in place.
    */
   class Mails {

      private Map<String, MailFolder> folders;
      private String folderName = "INBOX";
      private MailFolder folder;
      private CollectionDocument mails;

      /**
       * Loads the folder set first, because reloadFolder resolves the selected name against it.
       */
      protected Mails( String folderName ) {
         this.folderName = folderName;
         loadFolders();
         reloadFolder();
      }

      /**
       * Returned as Object, so callers compare with J.equal or equals.
       */
      public Object getFolderName() {
         return folderName;
      }

      // Standard folders first, then the user's other folders found in the datastore
      private void loadFolders() {

         Map<String, MailFolder> old = folders;
         folders = new LinkedHashMap<>();

         getFolder( "INBOX", old );
         getFolder( "DRAFTS", old );
         getFolder( "SCHEDULED", old );
         getFolder( "SENT", old );

         Query query = new Query();
         query.setType( "Mail" );
         query.setAccessControl( false );
         query.add(Query.exp( "CurrentOwner", "=", new Value( application.getUser().getName() ) ) );
         query.add( Query.exp( "Folder", "!=", new Value( "INBOX" ) ) );
         query.add( Query.exp( "Folder", "!=", new Value( "DRAFTS" ) ) );
         query.add( Query.exp( "Folder", "!=", new Value( "SCHEDULED" ) ) );
         query.add( Query.exp( "Folder", "!=", new Value( "SENT" ) ) );

         // Folder names are collected in a TreeSet, so duplicates collapse and user folders are
         // added in sorted order.
         FolderIterator iterator = new FolderIterator();
         application.getDatastore( "Mail" ).query( query, iterator );

         for ( String name : iterator.names ) {
            getFolder( name, old );
         }
      }

      protected Collection<MailFolder> getFolders() {

         return folders.values();
      }

      protected MailFolder getFolder() {
         return folder;
      }

      protected MailFolder getFolder( String name ) {
         return folders.get( name );
      }

      /**
       * Lookup order is the current map, then the cache, then a new MailFolder; the result is
       * stored in the map, so repeated calls return the same object. A null cache skips the second
       * step.
       */
      private MailFolder getFolder( String name, Map<String, MailFolder> cache ) {
         MailFolder folder = folders.get( name );
         if ( folder == null ) {
            folder = cache != null ? cache.get( name ) : null;
            if ( folder == null ) {
               folder = new MailFolder( application, name, false );
            }
            folders.put( name, folder );
         }
         return folder;
      }

      /**
       * Changing the selection always reloads the new folder and rebuilds the list.
       */
      protected CollectionDocument changeFolder( String name ) {
         this.folderName = name;
         return reloadFolder();
      }

      protected CollectionDocument reloadFolder() {
         // The folder object is resolved again only when the selected name changed; an unknown
         // name gets a new MailFolder added to the map.
         if ( folder == null || ! folderName.equals( folder.getName() ) ) {
            folder = getFolder( folderName, null );
         }
         folder.reload( application );
         return loadMails();
      }

      /**
       * Another folder is reloaded but the list is not rebuilt and null is returned; the selected
       * folder takes the full reload path. Expects the selected folder to be set and name to be in
       * the map.
       */
      protected CollectionDocument reloadFolder( String name ) {
         if ( ! name.equals( folder.getName() ) ) {
            getFolder( name ).reload( application );
            return null;
         } else {
            return reloadFolder();
         }
      }

      /**
       * The cached list is returned unless reload is asked for or no list has been built yet.
       */
      protected CollectionDocument getMails( boolean reload ) {
         if ( mails == null || reload ) {
            reloadFolder();
         }
         return mails;
      }

      /**
       * The first call creates the list and its three row actions; later calls clear and refill
       * the same object. Mails whose documents are not found are logged and skipped, so the list
       * can be shorter than the folder's references.
       */
      private CollectionDocument loadMails() {
         if ( mails == null ) {
            mails = new CollectionDocument( application );
            addRowAction( "Remove", "cancel", "Remove" );
            addRowAction( "Reply", "reply", "Reply" );
            addRowAction( "Forward", "fff_arrow_right", "Forward" );
         } else {
            mails.clear();
         }
         for ( MailReference mRef : folder.getMails( application, null ) ) {
            try {
               mails.addDocument( application.load( mRef.createLink() ) );
            } catch ( DataNotFoundException e ) {
               application.log( e );
            }
         }
         return mails;
      }

      /**
       * RowActions counts the registered row actions: the first gets index 0 and each later one
       * the previous value plus one, so Remove, Reply and Forward get 0, 1 and 2. Each action's
       * index, event string "actionEvent:" plus name, icon and caption are stored as Entries
       * properties; an empty name adds nothing.
       */
      private void addRowAction( String name, String icon, String caption ) {
         if ( mails != null && J.notEmpty( name ) ) {
            Value rowActions = mails.getProperty( "RowActions" );
            rowActions = new Value( J.isNull( rowActions ) ? 0 : rowActions.intValue() + 1 );
            mails.setProperty( "RowActions", rowActions );
            mails.setProperty( "Entries", "RowAction_" + name + "_Index", rowActions );
            mails.setProperty( "Entries", "RowAction_" + name + "_Action", new Value( "actionEvent:" + name ) );
            if ( J.notEmpty( icon ) ) {
               mails.setProperty( "Entries", "RowAction_" + name + "_Icon", new Value( icon ) );
            }
            if ( J.notEmpty( caption ) ) {
               mails.setProperty( "Entries", "RowAction_" + name + "_Caption", new Value( caption ) );
            }
         }
      }

      /**
       * Collects the Folder value of every document the query yields, returning true for each one.
       */
      class FolderIterator implements QueryIterator {

         public SortedSet<String> names = new TreeSet<>();

         @Override
         public boolean iterate( Document document, boolean useAccessControl ) {
            names.add( document.stringValue( "Folder" ) );
            return true;
         }
      }

   }

   // List Actions

   public void remove( ActionEvent actionEvent, View view, String mailLink ) {
      System.out.println( "Remove: " + mailLink );
   }

   public void reply( ActionEvent actionEvent, View view, String mailLink ) {
      System.out.println( "Reply: " + mailLink );
   }

   public void forward( ActionEvent actionEvent, View view, String mailLink ) {
      System.out.println( "Forward: " + mailLink );
   }

}
