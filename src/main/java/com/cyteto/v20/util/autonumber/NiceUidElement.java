/*
 * Produces a time-stamp style identifier on each call to getValue. It turns a value from a shared
 * SimpleIdGenerator into a Date and formats it with the shared pattern. The piece is fixed in size
 * but not in value, accepts any string as valid, and rejects every attribute it is given.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.SimpleIdGenerator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
* Generates IDs formatted as yyyy-MM-dd_HH-mm-ss_SSS.
*/
public class NiceUidElement extends NumberFormatElement {
  public static String FORMAT = "yyyy-MM-dd_HH-mm-ss_SSS";
  /**
   * The pattern has 23 characters, which getLength reports as the piece width.
   */
  public static int    length = FORMAT.length();

  
  public static DateFormat dateFormat = new SimpleDateFormat(FORMAT);
  
  public static SimpleIdGenerator idGenerator = new SimpleIdGenerator();

  
  public NiceUidElement(Document specification) throws FormatException {
    super(specification);
  }

  
  public boolean isValid(
      String value,
      Document actualDocument,
      String delimeter) {
    return(true);
  }
 
  
  public String getValue(
      Document actualDocument,
      String delimeter) {
    return(newId());
  }


  public static String newId() {
    // SimpleDateFormat is not thread safe
    synchronized(dateFormat) {
      // The Date constructor reads the generator value as milliseconds since the epoch.
      Date date = new Date(idGenerator.newId());
      return(dateFormat.format(date));
    }
  }
  
  
  protected boolean allowSaveCurrentNumber() {
    // Returning false makes NumberFormat.addElement clear allowsSaving for the whole format.
    return(false);
  }
  
  
  protected int getLength(
      Document actualDocument, 
      String delimeter) {
    return(length);
  }

  
  protected boolean isFixedValue() {
    return(false);
  }
  
  
  protected boolean isFixedSize() {
    return(true);
  }
  
  
  protected void assureValues() {
  }
  
  
  protected boolean isValidAttribute(
      String name, 
      String value) {
    // Because checkSpecification tests every listed attribute with this method, any attribute in
    // the specification makes the constructor throw.
    return(false);
  }
  
    
}
