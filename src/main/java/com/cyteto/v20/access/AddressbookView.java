/*
 * Builds a view that lists the entries of the directory service's addressbooks and lets the user
 * pick recipients for a mail. The constructor fills a shared category collection with the
 * addressbook names and sets up the Category and List fields. It then calls select, which fills
 * List with the entries of the chosen addressbook. actionPerformed handles the Select, AddCurrent
 * and Return commands. Chosen entries go through addRecipient, which turns a list value back into
 * a mail recipient.
 */
package com.cyteto.v20.access;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.mail.mail2.EntityBasedMailRecipient;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.persistency.PersistentRecipient;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;

/**
 * A view for selecting addresses from an address book.
 * 
 */
public class AddressbookView extends View implements ExtendedActionListener {


  private PersistentMail mail;
  /**
   * Set by select and read by addRecipient to decide whether recipients are unpersisted as
   * internal ones.
   */
  Addressbook currentAddressbook;
  private DirectoryService directoryService;
  /**
   * Redisplayed after Return so that recipients added to the mail show up there.
   */
  private View mailView;

  
  /**
   * Creates a new addressbook view based on another view, usually a mail view.
   * 
   * @param app
   *          An application.
   * @param dir
   *          The directory service to use.
   * @param mail
   *          A mail.
   * @param mailView
   *          The view to return to.
   */
  public AddressbookView( Application app, DirectoryService dir,
      PersistentMail mail, View mailView ) {
    super( app , new Gui5Ref( AddressbookView.class , mail.getMailId() ) );

    this.mail = mail;
    this.directoryService = dir;
    this.mailView = mailView;
    setActionListener( this );

    getDocument( true ).setType( "AddressbookView" );

    String collectionName = "AddressbookCategories";
    ValueList collection = app.getCollectionManager().getCollection( collectionName );
    // The collection comes from the application's collection manager, so it is cleared before
    // being refilled with this directory service's addressbook names.
    collection.clear();
    Iterator<String> i = dir.getAddressbooks().keySet().iterator();
    while (i.hasNext() )
      collection.add(  new Value( i.next() ) );
    Addressbook primaryAddressBook = dir.getPrimaryAddressbook();
    Value defaultAddressbook = new Value( Value.STRING );
    if ( collection.size() > 0 ) {
      // Prefers the primary addressbook's name. Otherwise it uses the first name in the iteration
      // order of the addressbook map's keys.
      defaultAddressbook = ( primaryAddressBook != null ) ? new Value( primaryAddressBook.getName() ) : collection.get( 0 );
    }
    try {
      document.addValue( "Category" , defaultAddressbook , false );
      document.setProperty( "Category" , "Collection" , collectionName );
      document.setProperty( "Category" , "CaptionsCategory" , "Value.AddressbookCategory" );
      // Confirming a category sends the Select command back to actionPerformed.
      document.setProperty( "Category" , "OnConfirm" , "actionEvent:Select" );
      document.addValue( "List" , Value.create( Value.COLLECTION ) , false );
      document.setProperty( "List" , "DefaultExpanded" , true );
      document.setProperty( "List" , "ShowListTag" , true );
      // Opening a list entry sends AddCurrent, which adds that single entry and closes the view.
      document.setProperty( "List" , "OpenAction" , "actionEvent:AddCurrent" );
      if ( app.gui5() ) {
        document.setProperty( "_Height" , 75 );
        document.setProperty( "List" , FieldProperty.FullWidth , true );
      }
    }
    catch ( DuplicateValueException nve ) {
    }
    // Must run after List has been added, because select reads and refills that field.
    select( defaultAddressbook.stringValue() );

    try {
      RapidView rapid = new RapidView( app , this , "AddressbookView.rav" );
      rapid.install( this );
      redisplay(  );
    }
    catch ( IOException ioe ) {
      app.log( ioe );
    }
  }

  
  private void select(String category) {
    // A null or blank category leaves the current addressbook and the list unchanged.
    if (category == null || category.trim().length() == 0) return;
    this.currentAddressbook = directoryService.getAddressbooks().get(category);
    ValueList list = document.collectionValue( "List" );
    list.clear();
    
    Iterator<MailRecipient> i = currentAddressbook.getEntries( application ).iterator();
    while (i.hasNext() ) {
      MailRecipient recipient = i.next();
      // Each entry becomes one of three value kinds: the recipient's entity link, a link to the
      // Rights/User document keyed by the user's integer ID, or a plain caption string.
      if ( recipient instanceof EntityBasedMailRecipient ) {
        DocumentLink entityLink = ((EntityBasedMailRecipient)recipient).getEntityLink();
        list.add(  new Value( entityLink ) );
      }
      else if ( recipient.getUser() != null ) {
        DocumentLink link = new DocumentLink( "Rights" , "User" , new Value( recipient.getUser().getId().intValue() ) );
        list.add(  new Value( link ) );
      }
      else
        list.add(  new Value( recipient.getCaption( application ) ) );
    }
    reloadColumnConfiguration(null,"List");
    redisplay(  );
  }

  @Override
  public void actionPerformed( ActionEvent actionEvent ) throws Exception {
    if ( actionEvent.getActionCommand().equals( "Select" ) ) {
      String category = document.stringValue( "Category" );
      select(category);
      // On gui5 it closes the reply for this view's ref in the current transaction and clears the
      // cached JSON. It then shows the view again so it is rendered with the new list.
      if ( application.gui5()  ) {
        Reply reply = ((Gui5Application)application).getCurrentTransaction();
        reply.close( getRef() );
        setGui5Json( null );
        application.show( this );
      }
      else
        redisplay(  );
    }
    else if ( actionEvent.getActionCommand().equals( "AddCurrent" ) ) {
      Value address = CurrentlyOpenedEntry.getValue( application );
      // A null currently opened entry does nothing, and the view stays open.
      if ( J.notNull( address ) ) {
        addRecipient(address);
        close();
      }
    }
    else if ( actionEvent.getActionCommand().equals( "Return" ) ) {
      if ( mail != null ) {
        ValueList list = document.collectionValue( "List" );
        ValueList selected = list.getSelected();
        Iterator<Value> i = selected.iterator();
        while (i.hasNext() ) {
          Value address = i.next();
          addRecipient( address );
        }
      }
      else {
        ValueList list = document.collectionValue( "List" );
        ValueList selected = list.getSelected();
        // The clipboard is replaced only when something is selected; an empty selection leaves it
        // as it was.
        if ( selected.size() > 0 ) {
          application.getClipboard().clear();
          application.getClipboard().add( selected , false );
        }
      }
      application.close( this );
      mailView.redisplay(  );
    }
  }

  private void addRecipient(Value address) {
    PersistentRecipient persistentRecipient = application.getComponentOfType( PersistentRecipient.class );
    boolean internalMail = true;
    // With no addressbook selected, recipients default to internal.
    if (currentAddressbook != null)
    	internalMail = currentAddressbook.getInternalRecipients();
    MailRecipient mailRecipient = persistentRecipient.unpersist( application.getClientId() , application , address , internalMail );
    // A value that unpersist cannot turn into a recipient is skipped without notice.
    if ( mailRecipient != null ) {
      mail.addRecipient( mailRecipient );
    }
  }

}
