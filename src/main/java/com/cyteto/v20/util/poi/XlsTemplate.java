package com.cyteto.v20.util.poi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Facade for POI to process XLS.
 * 
 * 
 */
public class XlsTemplate {
	
  private HSSFWorkbook workbook;
  private String placeHolderPrefix;
  private boolean logMissingData;
  
  /**
   * Create empty Template.
   */
  public XlsTemplate() {
    
    // The defaults are "$" as the prefix and logging turned on.
    placeHolderPrefix = "$";
    logMissingData = true;
    
  }
  
  /**
   * Load template spreadsheet from input stream.
   * 
   * @param in
   * @return XlsTemplate object.
   * @throws IOException
   */
  public static XlsTemplate load( InputStream in ) throws IOException {
    
    XlsTemplate xlsTemplate = new XlsTemplate();
    // Only the binary XLS (HSSF) format is read here. An XLSX stream fails inside POIFSFileSystem.
    xlsTemplate.workbook = new HSSFWorkbook( new POIFSFileSystem( in ) );
    
    return xlsTemplate;
    
  }
  
  /**
   * Merges the data in the given Map into the previously loaded XLS template.
   * The data is written to the given OutputStream. The OutputStream is not closed
   * and needs to be closed by the caller.
   * 
   * @param context
   * @param out the output stream that receives this filled workbook
   * @throws IOException
   */
  public void merge( Map context, OutputStream out ) throws IOException {
    
    // Each sheet is merged in place with the same context, so the loaded workbook is changed. A
    // second merge sees already filled cells.
    for( int ws = 0; ws < workbook.getNumberOfSheets(); ws++ ) {
      
      HSSFSheet sheet = workbook.getSheetAt( ws );
      // A new Block is made per sheet and gets the current prefix and logging flags before its
      // merge runs.
      Block block = new Block( sheet );
      block.setLogMissingData( logMissingData );
      block.setPlaceHolderPrefix( placeHolderPrefix );
      block.merge( sheet, context );
      
    }
    
    workbook.write( out );
    // The stream is flushed but left open, so the caller must close it.
    out.flush();
    
  }
  
  /**
   * If enabled, missing mapper data will be logged. This is useful for debugging
   * purposes. Defaults to true.
   * 
   * @return boolean logging enabled.
   */
  public boolean getLogMissingData() {
   
    return logMissingData; 
    
  }
  
  /**
   * Enables or disables logging for missing mapper data. Useful for debugging
   * purposes. Defaults to true.
   * 
   * @param logMissingData
   */
  public void setLogMissingData( boolean logMissingData ) {
    
    this.logMissingData = logMissingData;
    
  }
  
  /**
   * Returns the prefix for cells that are place holders for text to be replaced.
   * Defaults to '$'.
   * 
   * @return placeholder prefix
   */
  public String getPlaceHolderPrefix() {
    
    return placeHolderPrefix;
    
  }
  
  /**
   * Sets the prefix for cells that are place holders for texts to be replaced.
   * Defaults to '$'. Note that you MUST NOT use regexp-special characters like
   * '.', '*', etc. here, if you need to, double backslash it. 
   * 
   * @param placeHolderPrefix
   */
  public void setPlaceHolderPrefix( String placeHolderPrefix ) {
    
    this.placeHolderPrefix = placeHolderPrefix;
    
  }
  
}
