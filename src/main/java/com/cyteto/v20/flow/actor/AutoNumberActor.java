/*
 * Assigns an auto number to one field of a stored document that is found through an incoming data
 * item. act reads the key values from the item's key fields and builds a link to the configured
 * datastore and document type. It loads the document without access checks and numbers the field
 * when the field is null or overwriting is enabled, saving only if asked. A missing document
 * yields at most a warning; any other exception is logged as an error and is not rethrown.
 */
package com.cyteto.v20.flow.actor;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;

/**
 * An actor that sets the autoNumber of a given autoNumber field of the
 * respective document.
 *
 */
public class AutoNumberActor implements Actor {


  private String autoNumberField;
  private boolean save;
  private String datastore;
  private String documentType;
  private String[] keyFields;
  private boolean warnOnDocumentNotFound;
  private boolean overwriteExisting;


  public AutoNumberActor( String datastore, String documentType,
                          String[] keyFields, String autoNumberField,
                          boolean overwriteExisting, boolean save,
                          boolean warnOnDocumentNotFound ) {
    this.datastore = datastore;
    this.documentType = documentType;
    this.keyFields = keyFields;
    this.autoNumberField = autoNumberField;
    this.overwriteExisting = overwriteExisting;
    this.save = save;
    this.warnOnDocumentNotFound = warnOnDocumentNotFound;
  }


  @Override
  public void act( DataItem item, FlowContext context ) {

    // Find document
    Value[] keyValues = new Value[keyFields.length];
    // Key values keep the order of keyFields, e.g. {"Company", "Id"} puts the item's Company value
    // first and its Id value second.
    for ( int i = 0; i < keyFields.length; i++ ) {
      keyValues[i] = item.get( keyFields[i] );
    }
    // Built before the try block so that the not-found warning below can include the link in its
    // text.
    DocumentLink link = new DocumentLink(
      datastore, documentType, keyValues );
    // Skip access control, simply set value
    link.setAccessControl( false );

    try {

      Document document =
        context.getApplication().getDocument( link );

      // Get value
      if ( document.get( autoNumberField ).isNull() || overwriteExisting ) {

        // Create new
        document.autoNumber( autoNumberField );
        // Without save, the new number is set only on the loaded document object.
        if ( save ) {
          document.save( true );
        }

      }

    }
    catch ( DataNotFoundException ex ) {

      if ( warnOnDocumentNotFound ) {
        context.getLog().log(
          new SimpleLogMessage( LogLevel.WARNING,
                                new LocalizedString(
            "System",
            "Warning generating autonumber for '" +
            link + "', Reason: document not found" ) ) );
      }

    }

    catch ( Exception ex ) {
      context.getLog().log(
        new SimpleLogMessage(
          LogLevel.ERROR,
          new LocalizedString(
            "System",
            "Error generating autonumber for field '" +
            autoNumberField + "' of item '" + item + "'" ), ex ) );
    }

  }


}
