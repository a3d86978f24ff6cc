/*
 * Handles view actions on a client record: initializing a client from a template client, and
 * deleting all of a client's data. Both start by looking the client up by ClientId, reloading the
 * ClientManager once if it is not found. Both refuse the standard client and the client the
 * application is running as. Initialization opens a select dialog of template clients, and the
 * Client is carried on that dialog as its data until initialize runs. If that run logs errors, a
 * yes/no confirmation names the forceInitialization event, which forceInitializationYes and
 * forceInitializationNo answer. Deletion stores the Client on the view and asks for the user's
 * password, and passwordEntered deletes only after the password is accepted.
 */
package com.cyteto.v20.multiclient.actions;

import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;

import java.awt.event.ActionEvent;

/** Functions for SystemClient-View.
 */

public class ClientViewActions
    extends DefaultViewActionListener {
  


  public void initializeClient( 
      ActionEvent actionEvent, View view ) {

    Document data = view.getDocument();
    Application application = view.getApplication();
    ClientManager clientManager = ClientManager.getInstance();

    // A null result means the id is unknown to the manager; one reload and retry picks up clients
    // registered since it last loaded.
    Client client = clientManager.get( data.stringValue( "ClientId" ) );
    
    if ( client == null ) {
      clientManager.reload();
      client = clientManager.get( data.stringValue( "ClientId" ) );
    }
    
    if ( client == null ) {
      view.showError( new LocalizedString( 
          "Error", 
          "Client not registered" ) );
      
    } else if ( client.isStandardClient() ) {
      
      view.showError( new LocalizedString(
          "MultiClient",
          "Cannot initialize standard client" ) );
      
    } else if ( client.getId().equals( application.getClientId() ) ) {
      
      view.showError( new LocalizedString(
          "MultiClient",
          "Cannot initialize current client" ) );
      
    } else {

      // The query excludes the client being initialized and keeps only template clients sorted by
      // name. The same string becomes the Template field's Query, so the select box shows exactly
      // these documents.
      String queryStr = "idql:Default.SystemClient: " +
          "ClientId != \"" + client.getId() + "\" " +
          "AND IsTemplate = 1 " +
          "SORT Name";

      CollectionDocument clients = application.getQueryCache().get(
          queryStr,
          false,
          view.getDocument() );

      if ( clients.getDocumentCount() == 0 ) {
        view.showMessage( application.getCaption(
            "MultiClient", 
            "No client available with IsTemplate flag" ) );

      } else {

        // The dialog document is pre-filled with the first template found, so a selection exists
        // before the user picks one.
        Document dialogData = new DocumentImpl( application );

        dialogData.addValue( 
            "Template",
            new Value( clients.getDocument( 0 ).createDocumentLink() ),
            false );

        // These properties make Template a select box restricted to SystemClient documents,
        // without new, remove or find buttons.
        dialogData.setProperty( "Template", "Query", queryStr );
        dialogData.setProperty( "Template", "ShowNew", false );
        dialogData.setProperty( "Template", "ShowRemove", false );
        dialogData.setProperty( "Template", "IsSelectBox", true );
        dialogData.setProperty( "Template", "ShowFind", false );
        dialogData.setProperty( "Template", "AllowedDocumentType", "SystemClient" );

        SimpleInputDialog dialog = new SimpleInputDialog( 
            application.getCaption(
                "MultiClient",
                "Please select a template client" ),
            dialogData, 
            this,
            "TemplateSelect",
            "TemplateSelect" );
        
        // initialize reads this back with getData and casts it to Client, so the dialog data must
        // be the Client itself.
        dialog.setData( client );
        
        application.show( dialog );
      }
    }
    
  }
  
  
  /**
   * OK from the template dialog runs a normal initialization, with force false.
   */
  public void templateSelectOK( ActionEvent actionEvent, View view ) {
    initialize( view, false );
  }

  public void forceInitializationYes( ActionEvent actionEvent, View view ) {
    initialize( view, true );
  }

  /**
   * Declining the forced retry just closes the template dialog.
   */
  public void forceInitializationNo( ActionEvent actionEvent, View view ) {
    Application application = view.getApplication();
    application.close( view );
  }

  
  /**
   * The view must be the SimpleInputDialog built in initializeClient, because both the cast and
   * getData depend on it. If no Template is selected, the link is null and nothing happens.
   */
  private void initialize( View view, boolean force ) {

    Application application = view.getApplication();
    ClientManager clientManager = ClientManager.getInstance();
    SimpleInputDialog dialog = (SimpleInputDialog) view;
    Client client = (Client) dialog.getData();
    
    DocumentLink link = view.getDocument().documentLinkValue( "Template" );
    if ( link != null ) {
      
      Client template = null;
      try {
        // DataNotFoundException is ignored and leaves template null, so the reload retry and then
        // the "not registered" error handle it.
        template = clientManager.get( Links.getFirstKey( application, link ) );
      } catch ( DataNotFoundException ex ) {
      }
      if ( template == null ) {
        clientManager.reload();
        try {
          template = clientManager.get( Links.getFirstKey( application, link ) );
        } catch ( DataNotFoundException ex ) {
        }
      }
      
      if ( template == null ) {

        view.showError( new LocalizedString(
            "Error",
            "Client not registered" ) );

      } else if ( client.getId().equals( template.getId() ) ) {
        
        view.showError( new LocalizedString(
            "MultiClient",
            "Cannot initialize client with itself" ) );
        
      } else if ( !template.isInitialized() ) {
        
        view.showError( new LocalizedString(
            "MultiClient",
            "Template is not initialized" ) );
        
      } else {
        
        MemoryLog dbLog = new SimpleMemoryLog( application );
        
        clientManager.initializeClient( 
            client, template, dbLog, application.getDatastores(), force );
        
        // If the log is empty, nothing is shown and the dialog stays open. With errors, the dialog
        // is kept so a Yes can rerun initialize with the same selection and force set to true.
        // Without errors, the dialog is closed first, so the log appears on the view that is then
        // current.
        if ( dbLog.size() > 0 ) {
          if ( dbLog.hasErrors() ) {
            application.getCurrentView().showLog( dbLog, true, true );
            ViewDialog viewDialog = new ViewDialog( 
                ViewDialog.CONFIRM,
                application.getCaption( 
                    "MultiClient", 
                    "Try again and do not overwrite exisiting data?" ),
                "actionEvent:forceInitialization",
                ViewDialog.yesNoOptions(),
                ViewDialog.yesNoCaptions( application ) );
            view.showDialog( viewDialog );
          } else {
            application.close( view );
            application.getCurrentView().showLog( dbLog, true, true );
          }
        }
      }
    }
    
  }


  public void templateSelectCancel( ActionEvent actionEvent, View view ) {
    Application application = view.getApplication();
    application.close( view );
  }
  
  
  /**
   * Uses the same lookup with one reload, and the same standard-client and current-client guards,
   * as initializeClient.
   */
  public void deleteClientData( ActionEvent actionEvent, View view ) {
    
    Application application = view.getApplication();
    Document data = view.getDocument();
    ClientManager clientManager = ClientManager.getInstance();
    
    Client client = clientManager.get( data.stringValue( "ClientId" ) );
    if ( client == null ) {
      clientManager.reload();
      client = clientManager.get( data.stringValue( "ClientId" ) );
    }
    if ( client == null ) {
      view.showError( new LocalizedString( 
          "Error",
          "Client not registered" ) );
      
    } else if ( client.isStandardClient() ) {
      
      view.showError( new LocalizedString(
          "MultiClient",
          "Cannot delete standard client" ) );
      
    } else if ( client.getId().equals( application.getClientId() ) ) {
      
      view.showError( new LocalizedString(
          "MultiClient",
          "Cannot delete current client" ) );
      
    } else {
      
      LocalizedString msg = new LocalizedString( 
          "MultiClient", 
          "This action will delete all data of client '$0'. " +
          "Please enter your password to continue deleting.",
          client.getDescription() );
      
      ViewDialog dialog = new ViewDialog(
          msg.toString( application ), 
          "actionEvent:PasswordEntered", null, true );
      
      // The Client is stored on this view so that passwordEntered can read it back with getData
      // after the dialog.
      view.setData( client );
      
      view.showDialog( dialog );
    }
  }
  
  
  public void passwordEntered( ActionEvent actionEvent, View view ) {
    
    Application application = view.getApplication();
    PasswordManager passwordManager = application.getComponentOfType(
        PasswordManager.class );

    // A missing dialog value becomes the empty string, so passwordOK always receives a non-null
    // password.
    String pw = view.getDialogValue() == null ?
        "" : view.getDialogValue().stringValue();

    if ( passwordManager.passwordOK( application.getUser(), pw ) ) {

      ClientManager clientManager = ClientManager.getInstance();
      Client client = (Client) view.getData();

      MemoryLog dbLog = new SimpleMemoryLog( application );
      clientManager.deleteClientData( client, dbLog );

      // The deletion log is shown only when it holds entries.
      if ( dbLog.size() > 0 ) {
        view.showLog( dbLog, true, true );
      }

    } else {
      view.showError( new LocalizedString( 
          "Password", 
          "Wrong password" ) );
    }
    
  }

  
  
}
