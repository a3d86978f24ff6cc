/*
 * Records one field change of a document as a "History"/"Entry" document, and reads it back or
 * replays it. The public constructor fills the entry from the document, the previous version and
 * the open transaction. Strings are split between a STRING column holding the first 255 characters
 * and a STRING4000 column holding up to 4000 more, and are encoded for an SQL datastore. getValue
 * joins the two parts, decodes them and trims them. apply writes the value back into a document
 * for CHANGED entries only. The protected constructor wraps an entry document that has already
 * been loaded.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.datastore.sql.Recordset;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

public class HistoryEntry implements History{
  
  private Document entryDocument;
  private EncodingManager encodingManager;
  
  public HistoryEntry(Application application, byte type, Document document, Document lastDocument, 
      int index, Transaction transaction, HistoryManager historyManager, EncodingManager encodingManager) {
    
    this.encodingManager = encodingManager;
    // Without a transaction, the timestamp is the current time and Order is 0, and a stack trace
    // is logged.
    int transactionCount = 0;
    long transactionTimestamp = System.currentTimeMillis();
    if (transaction != null) {
      transactionTimestamp = transaction.getTimestamp();
      transactionCount = transaction.count();
    } else {
      application.log("Warning no transaction open:");
      application.log(new RuntimeException());
    }
    String fieldName = document.getName(index);
    byte fieldType = document.getType(index);
    entryDocument = application.createDocument("History", "Entry");
    entryDocument.setClientId(document.getClientId());
    entryDocument.setValue("ApplicationId", application.toString());
    entryDocument.setValue("Timestamp", new DateTime(transactionTimestamp));
    // Keeps the millisecond part separately, so a timestamp of 1234567 gives 567.
    entryDocument.setValue("Millis", transactionTimestamp % 1000);
    entryDocument.setValue("Order", transactionCount);
    entryDocument.setValue("Document", new DocumentLink(document));
    entryDocument.setValue("Field", fieldName);
    entryDocument.setValue("Type", type);    
    entryDocument.setValue("User", document.getApplication().getUserId());
    // The value stored is the one from lastDocument, or an empty value of the field type if the
    // field is missing there. When lastDocument is null, neither DataType nor any value is stored.
    if (lastDocument != null) {
      Value value = new Value(fieldType);
      if (lastDocument.has(fieldName)) {
        value = lastDocument.getValue(fieldName);
      }
      entryDocument.setValue("DataType", fieldType);
      if (fieldType == Value.STRING) {
        String stringValue = value.stringValue();
        if (!StringUtils.isEmpty(stringValue)) {
          boolean unicode = UnicodeColumns.isUnicode(entryDocument.getDatastore(), entryDocument.getTemplate(), "STRING");
          Datastore datastore = entryDocument.getDatastore();
          if (datastore instanceof SQLDatastore) {
            // The string is prepared only for SQL datastores, and the flag passed is the negation
            // of whether the STRING column is unicode, as getValue does.
            stringValue = Recordset.prepareStringToDB(stringValue, datastore, false, encodingManager, !unicode);
          }
          // A 300-character string is stored as 255 characters in STRING and 45 in STRING4000.
          // Anything beyond 4255 characters is cut off after a fatal log.
          if (stringValue.length() > 255) {
            entryDocument.setValue("STRING", stringValue.substring(0, 255));
            String remainder = stringValue.substring(255);
            if (remainder.length() > 4000) {
              BSM.fatal("History can only store string up to a length of 4255. Field '" + 
                  document + "." + document.getName(index) + "' will" +
                  " cut before storing in history.");
              remainder = remainder.substring(0, 4000);
            }
            entryDocument.setValue("STRING4000", remainder);
          } else {
            entryDocument.setValue("STRING", stringValue);
          }
        } else {
          // An empty or null string is stored unchanged in both columns.
          entryDocument.set("STRING", value);
          entryDocument.set("STRING4000", value);
        }
      } else {
        // A non-string value goes into the column named after the value's own type.
        entryDocument.setValue(Value.typeName(value.getType()), value);
      }
    }
  }
  
  protected HistoryEntry(Document entryDocument, EncodingManager encodingManager) {
    this.entryDocument = entryDocument;
    this.encodingManager = encodingManager;
  }
  
  public byte getType() {
    return (byte)entryDocument.intValue("Type");
  }
  
  public DateTime getTimestamp() {
    return entryDocument.dateTimeValue("Timestamp");
  }
  
  public int getMillis() {
    return entryDocument.intValue("Millis");
  }
  
  public int getOrder() {
    return entryDocument.intValue("Order");
  }
  
  public Integer getUser() {
    return new Integer(entryDocument.intValue("User"));
  }
  
  public String getField() {
    return entryDocument.stringValue("Field");
  }
  
  public Value getValue() {
    // DataType chooses between joining the string columns and reading the column named after the
    // type.
    byte type = (byte)entryDocument.intValue("DataType");
    if (type == Value.STRING) {
      String stringValue = entryDocument.stringValue("STRING");
      Value string4000 = entryDocument.get("STRING4000");
      if (!string4000.isNull()) {
        stringValue += string4000.stringValue();
      }
      boolean unicode = UnicodeColumns.isUnicode(entryDocument.getDatastore(), entryDocument.getTemplate(), "STRING");
      stringValue = Recordset.prepareStringFromDB(stringValue, entryDocument.getDatastore(), encodingManager, !unicode);
      // Trimming removes leading and trailing whitespace from the restored string.
      if (stringValue != null) {
        stringValue = stringValue.trim();
      }
      return new Value(stringValue);
    } else {
      return entryDocument.getValue(Value.typeName(type));
    }
  }
  
  public void apply(Document document) {
    
    // Only CHANGED entries are applied, and only to a document that has the field. Notifications
    // are suppressed during the write and then set back to their earlier state.
    if (getType() == History.CHANGED) { 
      String fieldName = entryDocument.stringValue("Field");
      if (document.hasValue(fieldName)) {
        boolean oldMode = document.isNotifyOn();
        document.setNotifyOn(false);
        document.setValue(fieldName, getValue());
        document.setNotifyOn(oldMode);
      }
    }
  }
  
  public Document getDocument() {
    
    return entryDocument;
  }
  
  public String debug() {
	  
    return entryDocument.debug();
  }
}
