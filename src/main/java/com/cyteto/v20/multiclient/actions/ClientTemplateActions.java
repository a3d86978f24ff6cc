/*
 * Checks a client document before a change is accepted. It first normalizes the ClientId. When
 * licenses are limited and AllowLogin is set, it also counts the client documents whose login
 * field is true and rejects the change if accepting it would exceed the license count. Every
 * problem found goes into one DocumentValidity, which is attached to the document. The method then
 * returns false, or true when nothing failed.
 */
package com.cyteto.v20.multiclient.actions;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.InvalidMultiClientIdException;
import com.cyteto.v20.multiclient.util.ClientUtils;

import java.awt.event.ActionEvent;

/** Functions for SystemClient-Template.
 */

public class ClientTemplateActions extends DefaultTemplateActionListener {


  public boolean acceptChange( ActionEvent actionEvent, 
      Document data ) {

    // This stays null unless a check fails, and a non-null value at the end is what makes the
    // method reject the change.
    DocumentValidity validity = null;

    // standardize ClientId
    String clientId = data.stringValue( "ClientId" );
    try {
      clientId = ClientUtils.normalizeId( clientId );
      data.setValue( "ClientId", clientId );
    } catch ( InvalidMultiClientIdException ex ) {
      // If the id is invalid, the field keeps its unnormalized value, and the license check below
      // still runs and may add its own field error.
      validity = new DocumentValidity( data );
      validity.invalidateField(
          "ClientId",
          DocumentValidityTypes.INVALID,
          ex.getMessageObject() );
      
    }

    Application application = data.getApplication();
    ClientManager clientManager = ClientManager.getInstance();

    ClientManagerConfig config = clientManager.getConfig();

    String allowLoginField = config.getAllowLoginField();

    int licenses = clientManager.getLicenses();

    // With zero or fewer licenses, the count check is skipped entirely.
    if ( licenses > 0 ) {

      boolean isActive = data.booleanValue( "AllowLogin" );

      if ( isActive ) {

        Query query = Query.create(
            false,
            config.getClientDocumentType() );
        query.add( Query.exp(
            allowLoginField,
            "=",
            new Value( true ) ) );

        CollectionDocument clients = application.performQuery( query );
        ValueList clientsList = clients.collectionValue( "Entries" );

        Value clientLink = new Value( new DocumentLink( data ) );

        // The stored copy of this document is subtracted if the query found it, and then counted
        // again only if its current value is true. With 3 licenses and 3 hits including this
        // document, 3-1+1=3 passes, while a new active document gives 3+1=4 and fails.
        int cnt = clients.getDocumentCount();
        if ( clientsList.contains( clientLink ) ) {
          cnt--;
        }

        // If the current document allows login, 
        // increment the number of clients
        if ( data.booleanValue( allowLoginField ) ) {
          cnt++;
        }

        if ( cnt > licenses ) {
          if ( validity == null ) {
            // A validity is created here only if the ClientId check did not already make one, so
            // both field errors are kept.
            validity = new DocumentValidity( data,
                DocumentValidityTypes.INVALID, null );
          }
          validity.invalidateField(
              allowLoginField, 
              DocumentValidityTypes.INVALID,
              "The number of active clients exceeds the number of licenses" );
          // The login flag is also switched off in the document itself.
          if ( data.booleanValue( allowLoginField ) ) {
            data.setValue( allowLoginField, false );
          }
        }
      }
    }

    if ( validity != null ) {
      data.setValidity( validity );
      return false;
    } else {
      return true;
    }
  }

}
