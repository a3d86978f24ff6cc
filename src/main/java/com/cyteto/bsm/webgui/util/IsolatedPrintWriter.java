/*
 * Collects printed text in a StringWriter, then either copies it into another writer or returns it
 * as a String. Both of these paths close the writers, so an instance should be read only once.
 */
package com.cyteto.bsm.webgui.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A PrintWriter that isn't related to any output, but will write into a String.
 */
public class IsolatedPrintWriter extends PrintWriter {
  
  protected StringWriter stringWriter;
  
  public IsolatedPrintWriter (StringWriter stringWriter) {
    super(stringWriter);
    this.stringWriter = stringWriter;
  }
  
  public void flush(PrintWriter finalWriter) {
    stringWriter.flush();
    finalWriter.print(stringWriter.toString());
    closeWriter();
  }
  
  public String render() {
    stringWriter.flush();
    String r = stringWriter.toString();
    closeWriter();
    return r;
  }
  
  private void closeWriter() {
    try {
      stringWriter.close();
      close();
    } 
    catch (IOException e) {
      //ignore
    }  
  }
}
