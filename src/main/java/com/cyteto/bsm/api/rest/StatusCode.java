/*
 * Defines the REST API result codes, each with a number, a warning flag, an error flag and a fixed
 * English message. Each code can write itself out as a JSON object or as one XML element, both
 * with the same five fields: number, name, both flags and message. forNumber turns a number back
 * into its constant.
 */
package com.cyteto.bsm.api.rest;

import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.CanCreateXML;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Status codes to be used as error codes in the REST API.
 */
public enum StatusCode implements
    CanCreateJSON,
    CanCreateXML {

  /**
   * OK is the only constant with both flags false, so it is the only one for which isOk returns
   * true; VALIDITY_WARNINGS is the only one flagged as a warning.
   */
  OK(0, false, false, "Operation successful"),
  LOGIN_FAILED(1, false, true, "Access to server is denied for given credentials"),
  ACCESS_DENIED(2, false, true, "The given user does not have sufficient rights to perform the operation"),
  SYSTEM_ERROR(3, false, true, "An unspecified error occured in projectile or an underlying sub system. Please check the message or log files."),
  UNSUPPORTED(4, false, true, "An operation or parameter combination is not supported"), 
  DUPLICATE_KEY(5, false, true, "Object with the same key exists"),
  VALIDITY_WARNINGS(6, true, false, "The document has warnings but is valid and can be saved"),
  VALIDITY_ERROR(7, false, true, "The document is not valid. It can not be saved."),
  INVALID_PARAMETERS(8, false, true, "The given parameters are not valid"),
  DATA_NOT_FOUND(9, false, true, "Data not found"),
  APPLICATION_ERROR(10, false, true, "An application specific error occured in projectile. Please check the message."),
  NO_ANSWER(11, false, true, "No answer"),
  JSON_ERROR(12, false, true, "Syntax error in JSON data"),
  XML_ERROR(13, false, true, "Syntax error in XML data"),
  ;
  
  /**
   * The numbers 0 to 13 are distinct across the constants, which forNumber relies on to map a
   * number back to exactly one constant.
   */
  private int codeNumber;
  private boolean warning;
  private boolean error;
  private String message;

  
  StatusCode(
      int codeNumber, 
      boolean isWarning, 
      boolean isError,
      String message) {
    this.codeNumber = codeNumber;
    this.warning = isWarning;
    this.error = isError;
    this.message = message;
  }
  
  
  public int getCodeNumber() {
    return codeNumber;
  }

  
  public String getMessage() {
    return message;
  }

  
  public boolean isOk() {
    // Derived from the two flags: VALIDITY_WARNINGS gives false here because its warning flag is
    // set, even though its error flag is not.
    return ! warning && ! error;
  }

  
  public boolean isWarning() {
    return warning;
  }

  
  public boolean isError() {
    return error;
  }


  @Override
  public JSONEntity createJSON() {
    JSONObject json = new JSONObject();
    try {
      // Any exception from put is rethrown unchecked below, so callers of createJSON never handle
      // a checked exception.
      json.put("CodeNumber", codeNumber);
      json.put("Name", name());
      json.put("IsError", error);
      json.put("IsWarning", warning);
      json.put("Message", message);
      return json;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }


  @Override
  public Collection<Element> createXml(Document document) {
    Xml xml = new Xml(document);
    XmlNode statusCode = xml.create("StatusCode");
    // Values become text by string concatenation, so SYSTEM_ERROR yields "3", "true" and "false"
    // for the number and the two flags.
    statusCode.addSimple("CodeNumber", "" + codeNumber);
    statusCode.addSimple("Name", name());
    statusCode.addSimple("IsError", "" + error);
    statusCode.addSimple("IsWarning", "" + warning);
    statusCode.addSimple("Message", message);
    // Returns a one-element collection holding only the StatusCode element built above.
    return Collections.singleton(statusCode.getElement());
  }  
  
  
  /**
   * Scans values() in declaration order and returns the first match; any number outside 0 to 13,
   * for example 14, returns null, so callers must check for null.
   */
  public static StatusCode forNumber(int number) {
    for (StatusCode statusCode : values()) {
      if (statusCode.codeNumber == number) {
        return statusCode;
      }
    }
    return null;
  }
  
  
}
