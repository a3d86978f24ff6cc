/*
 * Runs the mail client screen: it lists the mails of one folder or shows a single mail, and
 * handles composing, sending, replying, moving, deleting, read marking, attachment upload and POP3
 * import. Two fields drive each rebuild: mailOnDisplay and currentFolder. When no mail is open,
 * update() lays out the folder's mail list; otherwise it embeds a MailView for that mail. Actions
 * reach actionPerformed, which handles folder selection and folder moves itself and hands every
 * other command to an ActionListenerHelper. Saves and deletes go to the mail, then the cached
 * MailFolder, then the BsmMailer, and loadMails or reload then refreshes the list.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AddressbookView;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.SimpleUploadDialog;
import com.cyteto.v20.gui.TagKey;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.pop3.POP3;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class MailerView extends View implements MailerFields,Definitions,ExtendedActionListener {
  
  
  /**
   * The mail shown instead of the folder list; null means list mode. setMail is the only method
   * that changes it, and it also drops mailView.
   */
  private PersistentMail mailOnDisplay;
  /**
   * MailView cached for mailOnDisplay, so repeated update() calls reuse one instance; null until
   * update() builds it for the current mail.
   */
  private MailView mailView;
  /**
   * Folder name used as the key into folders and as the source for the mail list; always INBOX
   * when the mailer is not a full mailer.
   */
  private String currentFolder;
  
  /**
   * MailFolder cache by folder name, filled on demand by getFolder and refreshed as a whole by
   * reload().
   */
  private Map<String,MailFolder> folders = new HashMap<>();
  /**
   * Maps localized caption to folder name, so values come out in caption order; MailFolders copies
   * them in that order into the per-user collection that SelectFolder_ indexes refer to.
   */
  private SortedMap<String,String> folderNames = new TreeMap<>();
  
  /**
   * Handles every action command that actionPerformed does not match itself.
   */
  private ActionListenerHelper actionDelegator;
  
  private VisualConfig visualConfig;
  private DirectoryService directoryService;
  
  private boolean isFullMailer;
  /**
   * Kept after attachments() so uploadOK and clearUpload can reach the temporary upload directory.
   */
  private SimpleUploadDialog uploadDialog;
  private BsmMailer internalMailServer;
  
  
  /**
   * Opens the mailer on an existing folder document. initMailer must run first, because it needs
   * internalMailServer. setDocument and currentFolder must come before loadMails, which writes
   * into the document and reads that folder. update() comes last, since its layout shows the
   * loaded list.
   */
  public MailerView( Application application, Document mailFolder, DirectoryService directoryService,
        BsmMailer internalMailServer ) {
    
    super( application );
    
    this.directoryService = directoryService;
    this.internalMailServer = internalMailServer;
    
    setIcon( "mail" );
    
    initMailer();
    
    setDocument( mailFolder );
    currentFolder = mailFolder.stringValue ( "Name" );
    loadMails();
    
    update();
    
    
    isFullMailer = internalMailServer.getConfig().isFullMailer();
    
  }
  
  
  /**
   * Opens the mailer with a given mail already shown. A fresh INBOX folder document is created so
   * that the list behind the mail has a document to live in.
   */
  public MailerView( Application application, PersistentMail mail, DirectoryService directoryService,
        boolean isMail, BsmMailer internalMailServer ) {
    
    super( application );
    
    this.directoryService = directoryService;
    this.internalMailServer = internalMailServer;
    
    setIcon( "mail" );
    
    initMailer();
    
    Document folderDocument = application.createDocument( "Mail",
        "MailFolder" );
    
    folderDocument.setValue( "Name",
        "INBOX" );
    
    setDocument( folderDocument );
    currentFolder = "INBOX";
    loadMails();
    
    setMail( mail );
    update();
    
    isFullMailer = internalMailServer.getConfig().isFullMailer();
    
  }
  
  
  /**
   * Shared constructor setup: reads the folder captions, registers this view as its own listener
   * and fetches the theme configuration that update() and MailFolders use.
   */
  private void initMailer() {
    
    updateFolderNames();
    
    setActionListener( this );
    
    actionDelegator = new ActionListenerHelper( this );
    
    visualConfig = application.getComponentOfType( VisualConfig.class );
    
    isFullMailer = internalMailServer.getConfig().isFullMailer();
    
  }
  
  
  /**
   * Rebuilds the whole layout from current state. It is called after nearly every state change, so
   * it starts with clear() to drop the previous components.
   */
  public void update() {
    
    clear();
    
    // folder list if full mailer
    // otherwise currentFolder is always inbox
    
    if ( isFullMailer ) {
      
      // FULL MAILER:
      // create folder list subview
      
      ViewComponent c = createViewComponent(
          SUB_VIEW, "SubView_MailFolders", 0, 0, 1, 1,
          null, "FolderTable" );
      
      MailFolders mailFolders = new MailFolders( application, this );
      mailFolders.setActionListener( this );
      
      ( (ParentComponent) c ).setSubView( mailFolders );
      
    }
    
    else {
      // Without a full mailer there is no folder list, so the view is pinned to INBOX whatever
      // folder was set before.
      currentFolder = "INBOX";
    }
    
    
    
    // create mail subview or mail list
    
    if ( mailOnDisplay != null ) {
      
      // The MailView is only built when missing, so a redisplay keeps the mail's edit state;
      // setMail(null) forces a new one for the next mail.
      if ( mailView == null ) {
        mailView = new MailView( application, mailOnDisplay );
        mailView.setTransient( true );
        mailView.setActionListener( this );
      }
      
      ViewComponent c = createViewComponent(
          SUB_VIEW, "SubView_Mail", 0, 0, 1, 1,
          null, "ContentTable" );
      
      ( (ParentComponent) c ).setSubView( mailView );
      
    }
    
    else {
      
      // List mode: a large themed caption row, then the mail list field on the next line.
      Geometry g = new Geometry( 1, 1, 0, 0 );
      
      String folderCaption = currentFolder;
      
      // getFolder never returns null, because it creates missing folders, so the caption normally
      // comes from the MailFolder.
      MailFolder folder = getFolder( currentFolder );
      if ( folder != null )
        folderCaption = folder.getCaption();
      
      ViewComponent c = addLabel( g, folderCaption,
          "ContentTable" );
      
      
      ( (LabelComponent) c ).setFontSize( 4 );
      c.setBackgroundColor( visualConfig.getThemeDefault() );
      c.setOpaque( true );
      g = g.newLine();
      
      addField( g, "MailsInCurrentFolder",
          "ContentTable" );
    }
    
    
    
    // Named definitions passed to the layout file; FullMailer is added only for full mailers, and
    // the file can key its layout on it.
    Set<String> definitions = new HashSet<String>();
    
    if ( isFullMailer )
      definitions.add( "FullMailer" );
    
    
    String rav = "MailerView.rav";
    RapidView rapidView = null;
    try {
      rapidView = new RapidView( application, this, rav, definitions );
    } catch ( IOException ex ) {
      application.log( ex );
      // A missing or unreadable layout file leaves the view unusable, so the IOException is logged
      // and rethrown unchecked.
      throw new RuntimeException( "Cannot load rav file: " + rav +
          "." + " Reason: " + ex.getMessage() );
    }
    
    
    
    // Marks the mail list field as a report and clears its cached tag entry before the layout file
    // installs the components.
    getDocument().setProperty( "MailsInCurrentFolder",
        "ShowReport", true );
    
    putTagIntoCache( new TagKey( null, "MailsInCurrentFolder" ),
        null );
    
     
    rapidView.install( this );
    
    
  }
  
  
  /**
   * Creates a fresh temporary directory for this upload and opens a dialog that stores the chosen
   * files there. This view listens for the dialog's Upload OK and CANCEL events.
   */
  public void attachments( ActionEvent e, View view )
      throws Exception {
    
    File targetDir = FileUtils.createTempDir( "mail-attachment", "upload" );
    
    String header = application.getCaption( "Tooltip",
        "Attachments" );
    
    String message = application.getCaption( "Application", "Please select" );
    
    uploadDialog = new SimpleUploadDialog( application, header, message,
        null, -1, -1, targetDir, this, "Upload" );
    
  }
  
  
  /**
   * Adds each regular file from the upload directory to the shown mail and skips subdirectories.
   * Each file is also set to be deleted on JVM exit. A mail must be on display, because both
   * mailOnDisplay and mailView are used here.
   */
  public void uploadOK( ActionEvent e, SimpleUploadDialog source )
      throws Exception {
    
    File[] uploadedFiles = uploadDialog.getTargetDir().listFiles();
    
    for ( int i = 0; i < uploadedFiles.length; i++ ) {
      File file = uploadedFiles[ i ];
      if ( !file.isFile() )
        continue;
      file.deleteOnExit();
      mailOnDisplay.addAttachment( file );
    }
    
    // The dialog is closed and the upload directory removed before the attachment list is
    // refreshed and the view redisplayed.
    application.close( source.getView() );
    
    clearUpload();
    
    mailView.refreshAttachmentList();
    
    redisplay();
    
  }
  
  
  /**
   * Closes the dialog and removes the upload directory without touching the mail.
   */
  public void uploadCANCEL( ActionEvent e, SimpleUploadDialog source )
      throws Exception {
    
    application.close( source.getView() );
    clearUpload();
    
  }
  
  
  private void clearUpload() {
    
    FileUtils.rmdir( uploadDialog.getTargetDir() );
    
  }
  
  
  /**
   * Sends the shown mail after checks done in order. There must be at least one recipient or
   * recipient group. The subject must not be blank unless the command is SendMailForceYes.
   * Recipients must resolve. Failing the first check gives a message, the second a confirm dialog,
   * and the third the resolve log.
   */
  public void sendMessage( ActionEvent e, View view ) throws Exception {
    
    if ( mailOnDisplay != null ) {
      
      if ( ( mailOnDisplay.getRecipients().size() == 0 ) &&
          ( mailOnDisplay.getRecipientGroups().size() == 0 ) ) {
        
        showMessage( application.getCaption( "Mail", "Recipients Missing" ) );
        
      }
      
      else {
        
        String subject = mailOnDisplay.getSubject();
        
        // A subject of only spaces counts as missing: for "  " trim() gives length 0, so without
        // the force command the confirm dialog below is shown.
        if ( ( subject != null && subject.trim().length() > 0 ) || e.getActionCommand().equals( "SendMailForceYes" ) ) {
          
          // Copies the edited body from the form document into the mail before sending.
          if ( mailOnDisplay.getDocument().hasValue( "Text" ) )
            mailOnDisplay.setText( mailOnDisplay.getDocument().stringValue( "Text" ) );
          
          MemoryLog checkLog = new MemoryLog( application );
          
          if ( !mailOnDisplay.resolveRecipients( application.getClientId(), directoryService,
              application.getAccessManager(), checkLog ) ) {
            
            showLog( checkLog, false, true );
            
          }
          
          else {
            
            // Drops attachments that were removed from the form's attachment list, so they are not
            // sent.
            syncAttachments( mailOnDisplay );
            
            // A mail without a sender gets the recipient MailUtils derives from the application.
            if ( mailOnDisplay.getSender() == null )
              mailOnDisplay.setSender( MailUtils.getRecipient( application ) );
            
            MemoryLog sendLog = new MemoryLog ( application );
            internalMailServer.send( mailOnDisplay, sendLog );
            
            // After a send the view returns to the folder list and reloads, and only then shows
            // the send log.
            setMail( null );
            reload();
            
            showLog( sendLog, false, true );
            
            redisplay();
            
          }
          
        }
        
        
        else {
          
          // The yes answer of this dialog leads to sendMailForceYes, which runs sendMessage again
          // with a command that skips the subject check.
          ViewDialog d = new ViewDialog( ViewDialog.CONFIRM,
              application.getCaption( "Mail", "Really send mail without subject" ) + "?",
              "actionEvent:SendMailForce",
              ViewDialog.yesNoOptions(),
              ViewDialog.yesNoCaptions( application ) );
          
          showDialog( d );
          
        }
        
        
      }
      
    }
    
  }
  
  
  public void sendMailForceYes( ActionEvent e, View view ) throws Exception {
    sendMessage( e, view );
  }
  
  
  public void checkAddresses(ActionEvent actionEvent, View view) throws Exception {
    checkRecipients();
  }
  
  
  public void recipientsChanged( ActionEvent actionEvent, View view ) throws Exception {
    checkRecipients();
  }
  
  
  /**
   * Resolves the shown mail's recipients and shows the log only when resolving fails. It needs a
   * mail on display, since mailOnDisplay is used without a null check.
   */
  public void checkRecipients() {
    MemoryLog checkLog = new MemoryLog( application );
    
    if ( !mailOnDisplay.resolveRecipients( application.getClientId(), directoryService,
        application.getAccessManager(), checkLog ) ) {
      
      showLog( checkLog, false, true );
      
    }
  }
  
  
  /**
   * Imports POP3 mail for the directory entry the current user maps to, then reloads all cached
   * folders so new mails appear. A user with no mapping gets an error instead.
   */
  public void importPop3( ActionEvent actionEvent, View view ) throws Exception {
    
    Document employee = directoryService.remapUser( application.getUser() );
    
    if ( employee == null ) {
      
      view.showError( new LocalizedString("Mail","Cannot import mail for this user") );
      
    }
    
    else {
      
      POP3.importPersonalPop3Mail( employee );
      reload();
      redisplay();
      
    }
    
  }
  
  
  public void addressbook(ActionEvent e, View view) throws Exception {
    
    application.show( new AddressbookView( application, directoryService, mailOnDisplay, view ) );
    
  }
  
  
  /**
   * Saves the shown mail, and does nothing in list mode. save() reports its own errors, so the
   * layout is rebuilt either way.
   */
  public void saveMessage( ActionEvent actionEvent, View view ) throws Exception {
    
    if ( mailOnDisplay != null ) {
      
      save( mailOnDisplay );
      update();
      redisplay();
      
    }
    
  }
  
  
  /**
   * Asks for confirmation before deleting. Selected list rows take priority over the shown mail;
   * with 3 rows selected the question reads like Really delete: 3 Mails?. With no selection and no
   * shown mail nothing happens.
   */
  public void deleteMessage( ActionEvent e, View view ) throws Exception {
    
    ValueList selectedMails = getDocument()
        .collectionValue( "MailsInCurrentFolder" );
    
    if ( selectedMails.getSelected().size() > 0 ) {
      
      ViewDialog d = new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption( "Mail", "Really delete" ) + ": " + selectedMails.getSelected().size()
          + " " + application.getCaption( "Mail", "Mails" ) + "?",
          "actionEvent:deleteCurrentMail",
          ViewDialog.yesNoOptions(),
          ViewDialog.yesNoCaptions( application ) );
      
      showDialog( d );
      
    }
    
    else if ( mailOnDisplay != null ) {
      
      ViewDialog d = new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption ( "Mail", "Really delete current mail" ) + "?",
          "actionEvent:DeleteCurrentMail",
          ViewDialog.yesNoOptions(),
          ViewDialog.yesNoCaptions( application ) );
      
      showDialog( d );
      
    }
    
  }
  
  
  
  /**
   * Stores the read flag and updates the cached folder entry so its unread count changes. It then
   * tells the mail server and reloads the list. A multi-row call in markRead therefore reloads the
   * list once per mail.
   */
  private void setReadState( PersistentMail mail, boolean readState ) throws Exception {
    
    mail.setRead( readState );
    mail.save();
    
    getFolder( mail.getFolder() ).update( new MailReference( mail ) );
    
    internalMailServer.wasSaved( application, mail );
    
    loadMails();
    
  }
  
  
  /**
   * Sets the read flag on every selected row. A param of No, in any case, marks them unread; null
   * or any other value marks them read.
   */
  public void markRead( ActionEvent e, View view, String param ) throws Exception {
    
    ValueList selectedMails = getDocument()
        .collectionValue( "MailsInCurrentFolder" )
        .getSelected();
    
    if ( selectedMails.size() > 0 ) {
      
      boolean readState = true;
      
      if ( param != null && param.equalsIgnoreCase( "No" ) )
        readState = false;
      
      for ( int i=0; i<selectedMails.size(); i++ ) {
        
        PersistentMail mail = new PersistentMail
        ( application.getDocument
            ( selectedMails.get( i ).documentLinkValue() ) );
        
        setReadState( mail, readState );
        
      }
      
    }
    
    redisplayComponent( "MailsInCurrentFolder",
        "0" );
    
  }
  
  
  /**
   * Yes answer of the delete dialog: deletes every selected mail, or else the shown mail, and then
   * returns to the list. delete() reports its own errors per mail and carries on, so the loop is
   * not stopped by a single failure.
   */
  public void deleteCurrentMailYes( ActionEvent e, View view ) throws Exception {
    
    ValueList selectedMails = getDocument()
        .collectionValue( "MailsInCurrentFolder" )
        .getSelected();
    
    if ( selectedMails.size() > 0 ) {
      
      for ( int i=0; i<selectedMails.size(); i++ ) {
        
        delete( new PersistentMail
            ( application.getDocument(
                selectedMails.get( i ).documentLinkValue() ) ) );
        
      }
      
    }
    
    else if ( mailOnDisplay != null ) {
      
      delete( mailOnDisplay );
      setMail( null );
      
    }
    
    reload();
    
    redisplay();
    
  }
  
  
  /**
   * Creates a new empty mail in DRAFTS and opens its document in its own window, leaving this view
   * unchanged.
   */
  public void newMail( ActionEvent e, View view ) throws Exception {
    
    application.show( PersistentMail.createNew(
        application, Mail.TYPE_MAIL, "DRAFTS" ).getDocument() );
    
  }
  
  
  /**
   * Builds the forward copy from the shown mail and opens it separately; the shown mail stays
   * open.
   */
  public void forward( ActionEvent e, View view ) throws Exception {
    
    if ( mailOnDisplay != null ) {
      
      PersistentMail forwardMail = new PersistentMail
      ( mailOnDisplay.forward( MailUtils.getRecipient( application ) ), application );
      
      application.show( forwardMail.getDocument() );
      
    }
    
  }
  
  
  public void reply( ActionEvent e, View view ) throws Exception {
    
    if ( mailOnDisplay != null ) {
      
      PersistentMail replyMail = new PersistentMail
      ( mailOnDisplay.reply( MailUtils.getRecipient( application ) ), application );
      
      application.show( replyMail.getDocument() );
      
    }
    
  }
  
  
  /**
   * Like reply, but the new mail is built through replyAll on the shown mail.
   */
  public void replyAll( ActionEvent e, View view ) throws Exception {
    
    if ( mailOnDisplay != null ) {
      
      PersistentMail replyMail = new PersistentMail
      ( mailOnDisplay.replyAll( MailUtils.getRecipient( application ) ), application );
      
      
      application.show( replyMail.getDocument() );
      
    }
    
  }
  
  
  public void findMail(ActionEvent e, View view) throws Exception {
    
    application.show( new MailSearch( application ) );
    
  }
  
  
  /**
   * Opens the move dialog for the shown mail. The dialog gets this view, and its MoveTo commands
   * are handled in actionPerformed.
   */
  public void moveMessageToFolder(ActionEvent e, View view) throws Exception {
    
    if ( mailOnDisplay != null )
      application.show( new MailMove( application, mailOnDisplay, this ) );
    
  }
  
  
  public void acceptChange( ActionEvent e, View view ) throws Exception {
    
  }
  
  
  /**
   * Closes the shown mail only when it is untouched. Otherwise unsavedMail shows a confirm dialog
   * whose yes answer leads to reallyCloseMessageYes.
   */
  public void closeMessage( ActionEvent actionEvent, View view ) throws Exception {
    
    if ( !unsavedMail( true ) ) {
      
      setMail( null );
      reload();
      redisplay();
      
    }
    
  }
  
  
  /**
   * Toggles the read flag of the mail in the row the list currently has open. The ActionReply asks
   * the client to reload only that component.
   */
  public void rowMarkRead( ActionEvent actionEvent, View view ) throws Exception {
    
    // This local shadows the application field, so the reply is set on the application of the view
    // that sent the event.
    Application application = view.getApplication();
    
    PersistentMail mail = getRowMail();
    
    setReadState( mail, !mail.getRead() );
    redisplayComponent( "MailsInCurrentFolder",
        "0" );
    
    ActionReply reply = new ActionReply( ReloadInfo.ReloadComponent, null, Severity.Info );
    application.setActionReply( reply );
    
  }
  
  
  /**
   * Loads the mail for the list row recorded as currently opened. It throws DataNotFoundException
   * when that document no longer exists.
   */
  private PersistentMail getRowMail() throws DataNotFoundException {
    
    Document document =  application.load(
        CurrentlyOpenedEntry.getValue( application )
        .documentLinkValue() );
    
    return new PersistentMail( document );
    
  }
  
  
  /**
   * Deletes the current row's mail and reloads only the list, without rebuilding the layout, then
   * asks the client to reload the component.
   */
  public void rowDelete( ActionEvent actionEvent, View view ) throws Exception {
    
    Application application = view.getApplication();
    
    PersistentMail mail = getRowMail();
    
    delete( mail );
    loadMails();
    redisplayComponent( "MailsInCurrentFolder",
        "0" );
    
    ActionReply reply = new ActionReply( ReloadInfo.ReloadComponent, null, Severity.Info );
    application.setActionReply( reply );
    
  }
  
  
  /**
   * Opens a forward of the current row's mail; the Submit reply makes the client submit instead of
   * reloading one component.
   */
  public void rowForward( ActionEvent actionEvent, View view ) throws Exception {
    
    Application application = view.getApplication();
    
    PersistentMail forwardMail = new PersistentMail(
        getRowMail().forward( MailUtils.getRecipient( application ) ),
        application );
    
    application.show( forwardMail.getDocument() );
    
    ActionReply reply = new ActionReply( ReloadInfo.Submit, null, Severity.Info );
    application.setActionReply( reply );
    
  }
  
  
  public void rowReply( ActionEvent actionEvent, View view ) throws Exception {
    
    Application application = view.getApplication();
    
    PersistentMail replyMail = new PersistentMail(
        getRowMail().reply( MailUtils.getRecipient( application ) ),
        application );
    
    application.show( replyMail.getDocument() );
    
    ActionReply reply = new ActionReply( ReloadInfo.Submit, null, Severity.Info );
    application.setActionReply( reply );
    
  }
  
  
  /**
   * Yes answer of the unsaved-data dialog: drops the shown mail without saving and returns to the
   * list.
   */
  public void reallyCloseMessageYes( ActionEvent actionEvent, View view ) throws Exception {
    
    setMail( null );
    reload();
    redisplay();
    
  }
  
  
  /**
   * Opens a reminder view for the shown mail; without one nothing happens.
   */
  public void resubmitMail( ActionEvent e, View view ) throws Exception {
    
    if ( mailOnDisplay != null )
      application.show( new ReminderView( application, mailOnDisplay ) );
    
  }
  
  
  @Override
  public void actionPerformed( ActionEvent e ) throws Exception {
    
    // Only the SelectFolder_ and MoveTo prefixes are handled here; every other command goes to the
    // delegator, which dispatches to this class's handler methods.
    String cmd = e.getActionCommand();
    
    if ( cmd.startsWith( "SelectFolder_" ) ) {
      
      // Changing folder is refused while the shown mail has unsaved changes; unsavedMail(false)
      // then shows a warning.
      if ( !unsavedMail( false ) ) {
        
        String collectionName = "MailFolders_" + application.getUser().getId();
        
        ValueList mailFolders =
            application.getCollectionManager().getCollection( collectionName );
        
        // The suffix is an index into the per-user collection that MailFolders filled. With that
        // collection holding DRAFTS, INBOX, SENT, SelectFolder_1 selects INBOX.
        int folderIndex = Value
            .toInt( e.getActionCommand().substring( "SelectFolder_".length() ) );
        
        currentFolder = mailFolders.get( folderIndex )
            .stringValue();
        
        String documentType = "MailFolder";
        
        // The SENT folder gets its own document type; all other folders share MailFolder.
        if ( J.equal( currentFolder, "SENT" ) )
          documentType = "MailFolder_SENT";
        
        Document folderDocument = application.createDocument( "Mail",
            documentType );
        
        folderDocument.setValue( "Name", currentFolder );
        
        // A new folder document replaces the old one, so loadMails writes the list into a clean
        // document; the mail is closed before the layout is rebuilt.
        setDocument( folderDocument );
        
        loadMails();
        
        setMail( null );
        
        update();
        redisplay();
        
      }
      
    }
    
    
    else if ( cmd.startsWith( "MoveTo" ) ) {
      
      // MoveToNew reads the NewFolder field of the dialog that raised the event; any other MoveTo
      // command reads ExistingFolder.
      boolean toNew = cmd.endsWith( "ToNew" );
      
      View view = (View) e.getSource();
      Document data = view.getDocument();
      
      String folder = data.stringValue( toNew ? "NewFolder" :
          "ExistingFolder" );
      
      // A blank target keeps the dialog open with an error; nothing has been changed at this
      // point.
      if ( folder == null || folder.isEmpty() ) {
        view.showError( application.getCaption( "Error",
            "Field may not be null:" ) + " " +
            application.getCaption( "Mail",
                toNew ? "New Folder" : 
                  "Existing Folder" ) );
        return;
      }
      
      application.close( view );
      
      // The mail leaves the old folder's cache before its folder is changed, because getFolder
      // looks up the folder by the mail's current value.
      getFolder( mailOnDisplay.getFolder() ).remove( mailOnDisplay.getMailId() );
      
      mailOnDisplay.setFolder( folder );
      
      getFolder( mailOnDisplay.getFolder() ).update
      ( new MailReference( mailOnDisplay ) );
      
      save( mailOnDisplay );
      
      // Folder names are read again after the save, so a newly named folder shows up in the folder
      // list.
      updateFolderNames();
      
      update();
      redisplay();
      
    }
    
    
    else
      actionDelegator.handle( e );
    
  }
  
  
  /**
   * Reports whether the shown mail has unsaved edits and, if so, tells the user. confirmClose
   * picks a confirm dialog, used when closing, over a plain warning. With no mail shown, or an
   * untouched one, it returns false.
   */
  private boolean unsavedMail( boolean confirmClose ) {
    
    if ( mailOnDisplay != null ) {
      
      if ( mailOnDisplay.getUntouched() == false ) {
        
        if ( confirmClose ) {
          
          showDialog( new ViewDialog( ViewDialog.CONFIRM,
              application.getCaption( "Mail",
                  "There is unsaved data. Really close?" ),
                  "actionEvent:reallyCloseMessage",
                  ViewDialog.yesNoOptions(),
                  ViewDialog.yesNoCaptions( application ) ) );
          
        }
        
        else {
          
          showWarning( new LocalizedString( "Mail",
              "There is unsaved data. Please save mail or close mail unsaved.") );
          
        }
        
        return true;
        
      }
      
    }
    
    return false;
    
  }
  
  
  /**
   * Fills the MailsInCurrentFolder field with links to the current folder's mails, newest first.
   * The folder is created on demand, so an unknown name gives an empty list.
   */
  private void loadMails() {
    
    MailFolder folder = getFolder( currentFolder );
    
    Collection<MailReference> mails = folder.getMails(
        application, MailFolder.MailSorting.NEWEST_FIRST );
    
    ValueList mailsInCurrentFolder = new ValueList( application );
    
    for ( MailReference reference : mails ) {
      mailsInCurrentFolder.add( new Value( reference.createLink() ) );
    }
    
    // The field is first set to an empty collection value to drop the old list, then set to the
    // newly filled one.
    Document document = getDocument();
    
    // delete existing collection
    document.setValue( "MailsInCurrentFolder", new Value( Value.COLLECTION ) );
    // add new collection:
    document.setValue( "MailsInCurrentFolder", new Value( mailsInCurrentFolder ) );
    
  }
  
  
  /**
   * Switches the shown mail. The cached MailView is dropped so that update() builds one for the
   * new mail; null returns to the folder list.
   */
  public void setMail( PersistentMail mail ) {
    
    mailOnDisplay = mail;
    mailView = null;
    
  }
  
  
  /**
   * Drops attachments removed from the form, stores the mail, updates its folder entry, notifies
   * the mail server and refreshes the attachment list, in that order. A mail view must exist.
   * Store errors are logged and shown in a dialog, not rethrown.
   */
  public void save( PersistentMail mail ) {
    
    try {
      
      syncAttachments( mail );
      mail.save();
      
      getFolder( mail.getFolder() ).update( new MailReference( mail ) );
      
      internalMailServer.wasSaved( application, mail );
      
      mailView.refreshAttachmentList();
      
    } catch ( DataNotFoundException ex ) {
      
      application.log( ex );
      showDialog( new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption( "Error","Document not found in datastore" ),
          null ) );
      
    } catch ( DatastoreException ex ) {
      
      application.log( ex );
      showDialog( new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption( "Error", "DATASTORE_ERROR" ) + ": " + ex.getMessage(),
          null ) );
      
    } catch ( ApplicationException ex ) {
      
      showDialog( new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption( "Error", "Error saving the document" ) + ": "
          + ex.getOriginalException().getMessage(), null ) );
      
    }
    
  }
  
  
  /**
   * Keeps only the attachments still listed in the document. If the mail holds a.pdf and b.png but
   * the list names only a.pdf, b.png is removed. Without an Attachments field the name set stays
   * empty, so every attachment is removed.
   */
  private void syncAttachments( PersistentMail mail ) {
    
    Set<String> fileNames = new HashSet<String>();
    
    if ( mail.getDocument().has( "Attachments" ) ) {
      
      ValueList list = mail.getDocument().collectionValue( "Attachments" );
      
      for ( int i=0; i<list.size(); i++ ) {
        
        String name = list.get( i ).stringValue();
        long fileId = FileServlet.parseFileId( name );
        // Each list entry is resolved through its file id to a file registered with the servlet
        // application; this cast requires the application to be a ServletApplication.
        File file = ( (ServletApplication) application ).getRegisteredFile( fileId );
        
        if ( file != null )
          fileNames.add( file.getName() );
        
      }
      
    }
    
    // Removals are gathered first and done afterwards, so the attachment collection is not changed
    // while it is being iterated.
    HashSet<File> deletables = new HashSet<File>();
    
    Iterator<File> i = mail.getAttachments().iterator();
    while ( i.hasNext() ) {
      
      File file = i.next();
      if ( !fileNames.contains( file.getName() ) ) {
        deletables.add( file );
      }
      
    }
    
    for ( Iterator<File> it=deletables.iterator(); it.hasNext(); ) {
      File file = it.next();
      mail.removeAttachment( file );
    }
    
  }
  
  
  /**
   * Deletes the mail through the default archive manager, then removes it from its cached folder
   * and tells the mail server. Any failure ends in an error dialog instead of an exception.
   */
  public void delete( PersistentMail mail ) {
    
    try {
      
      mail.delete( ArchiveManagerContainer.DEFAULT );
      getFolder( mail.getFolder() ).remove( mail.getMailId() );
      internalMailServer.wasDeleted( application, mail );
      
    } catch ( AccessException ex ) {
      
      showDialog( new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption( "Error",
              "No sufficient right to delete this document or one of its dependant documents" ),
              null ) );
      
    } catch ( DataNotFoundException ex ) {
      
      application.log( ex );
      showDialog( new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption( "Error", "Document not found in datastore" ),
          null ) );
      
    } catch ( DatastoreException ex ) {
      
      application.log( ex );
      showDialog( new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption( "Error", "Error deleting the document" ) + ": "
          + ex.getMessage(), null ) );
      
    } catch ( ApplicationException ex ) {
      
      showDialog( new ViewDialog( ViewDialog.CONFIRM,
          application.getCaption( "Error", "Error deleting the document" ) + ": "
          + ex.getOriginalException().getMessage(), null ) );
      
    }
    
  }
  
  
  /**
   * Returns the cached MailFolder for a name, creating and caching it when absent, so it never
   * returns null.
   */
  MailFolder getFolder( String name ) {
    
    MailFolder mailFolder = folders.get( name );
    
    if ( mailFolder == null ) {
      
      mailFolder = new MailFolder( application, name, true );
      folders.put( name, mailFolder );
      
    }
    
    return mailFolder;
    
  }
  
  
  /**
   * Rebuilds the caption-to-name map from the Folder value of every Mail document whose
   * CurrentOwner is the current user's name. Access control is off for this query. A folder name
   * seen many times keeps a single entry.
   */
  private void updateFolderNames() {
    
    folderNames.clear();
    
    Query query = new Query();
    query.setType( "Mail" );
    query.setAccessControl( false );
    query.add( Query.exp( "CurrentOwner", "=",
        Value.create( application.getUser().getName() ) ) );
    
    CollectionDocument documents = BsmMailer.getInstance().
        getDatastore( application ).query( query );
    
    for ( int i=0; i<documents.getDocumentCount(); i++ ) {
      
      String name = documents.getDocument( i ).stringValue( "Folder" );
      folderNames.put( application.getCaption( "Value.MailFolder", name ), name );
      
    }
    
    // The four standard folders are always listed, even when no mail is in them; two names with
    // the same caption would collapse into one entry.
    folderNames.put( application.getCaption( "Value.MailFolder",
        "INBOX" ), "INBOX" );
    folderNames.put( application.getCaption( "Value.MailFolder",
        "SENT" ), "SENT" );
    folderNames.put( application.getCaption( "Value.MailFolder",
        "DRAFTS" ), "DRAFTS" );
    folderNames.put( application.getCaption( "Value.MailFolder",
        "SCHEDULED" ), "SCHEDULED" );
    
  }
  
  
  /**
   * Folder list panel. Each folder gets one row with an icon button and a text button, and both
   * fire SelectFolder_ with the folder's index. As an inner class it uses the outer view's
   * visualConfig.
   */
  class MailFolders extends View implements Definitions {
    
    
    private MailFolders( Application application, MailerView parent ) {
      
      super( application );
      
      setComponentSpacing( 1 );
      setBackgroundColor( visualConfig.getThemeDark() );
      
      String collectionName = "MailFolders_" + application.getUser().getId();
      
      ValueList mailFolders = application
          .getCollectionManager().getCollection( collectionName );
      
      // The per-user collection is rebuilt in caption order on every construction; actionPerformed
      // later resolves SelectFolder_ indexes against this same order.
      mailFolders.clear();
      
      for ( String folderName : parent.folderNames.values() ) {
        mailFolders.add( folderName );
      }
      
      Geometry g = new Geometry();
      
      for ( int folderIndex=0; folderIndex<mailFolders.size(); folderIndex++ ) {
        
        String folderName = mailFolders.get( folderIndex ).stringValue();
        MailFolder folder = parent.getFolder( folderName );
        String action = "actionEvent:SelectFolder_"
            + folderIndex;
        
        addButton( g, null, "folder_16.gif", folder.getCaption(), action );
        
        g = g.next();
        
        int unread = folder.getUnreadCount( application );
        int total = folder.size( application );
        
        // The caption shows unread and total counts, such as 2/10. With unread mail it is set in
        // bold, except for SCHEDULED.
        String caption = folder.getCaption() + " ("+unread+"/"+total+")";
        if ( unread > 0 && !folderName.equals( "SCHEDULED" ) )
          caption = "<strong><nobr>" + caption + "</nobr></strong>";
        
        ButtonComponent button = addButton( g, caption, null, caption, action );
        button.setShowButtonAsText( true );
        
        g = g.newLine();
        
        // The button of the folder being shown gets the theme's selection color.
        if ( J.equal( folderName, parent.currentFolder) )
          button.setBackgroundColor( visualConfig.getSelectedColor() );
        
      }
      
    }
    
  }
  
  
  /**
   * Refreshes every cached folder from storage, then the mail list, then the layout; it does not
   * redisplay, which the action variant below adds.
   */
  @Override
  public void reload() {
    
    for ( MailFolder mailFolder : folders.values() ) {
      mailFolder.reload( application );
    }
    
    loadMails();
    update();
    
  }
  
  
  public void reload( ActionEvent actionEvent, View view ) throws Exception {
    
    reload();
    redisplay();
    
  }
  
  
  /**
   * Shows a given mail unless the current one has unsaved changes, in which case a warning is
   * shown and nothing changes.
   */
  public void showMail( PersistentMail mail ) {
    
    if ( !unsavedMail( false ) ) {
      
      setMail( mail );
      reload();
      redisplay();
      
    }
    
  }
  
  
  public MailView getMailView() {
    return mailView;
  }
  
}
