/*
 * Writes debug rows to a CSV file through CsvWriter, one cell per requested field, in the order
 * given at construction. The constructor opens the file, declares a table with one column per
 * field and writes the field names as a header row. listRow then adds the values, and finish
 * closes the writer.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.util.BaseException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class DebugListenerCsv implements DebugListener {

  private String[] debugFields;
  private File file;
  private CsvWriter writer;


  public DebugListenerCsv( String... debugFields )
    throws IOException, BaseException {

    this( createTempFile(), debugFields );

  }


  private static File createTempFile() throws IOException {

    // The temp file is deleted when the JVM exits, so its contents must be read from getFile
    // before then.
    File file = File.createTempFile( "BsmDebugOutput-", ".csv" );
    file.deleteOnExit();
    return file;

  }


  public DebugListenerCsv( File file, String... debugFields )
    throws BaseException, IOException {

    this.debugFields = debugFields;
    this.file = file;

    // The FileWriter opened here stays open until finish closes the writer.
    writer = new CsvWriter( new FileWriter( file ) );

    writer.writeTable( new Table( debugFields.length ) );
    for ( String field : debugFields ) {
      writer.writeCell( new SimpleCell( field ) );
    }


  }


  public void listRow( Map<String, String> row ) {

    // Cells follow debugFields, not the map's order, so each row lines up with the header. A
    // missing or null value writes an empty cell. A cell error is logged and the loop goes on,
    // because listRow declares no checked exceptions.
    for ( String field : debugFields ) {
      String value = row.get( field );
      try {
        writer.writeCell( new SimpleCell( value == null ? "" : value ) );
      } catch ( FormatterException ex ) {
        BsmLogger.log( ex );
      }
    }

  }


  public void finish() {

    try {
      writer.close();
    } catch ( FormatterException ex ) {
      BsmLogger.log( ex );
    }

  }


  public File getFile() {

    return file;

  }
  
  
  public String[] getDebugFields() {
	  
	  return debugFields;
    
  }

}
