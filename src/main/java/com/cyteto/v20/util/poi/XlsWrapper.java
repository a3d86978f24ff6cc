package com.cyteto.v20.util.poi;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Wrapper class around either HSSFWorkbook or XSSFWorkbook. Constructor specifies
 * which type is actually instantiated.
 * 
 * <p>Class provides some basic wrapper. Sometimes, you want to call functions of underlying
 * workbook instance returned by getWorkbook().
 * 
 */
public class XlsWrapper {

  private Workbook workbook;
  /**
   * Lookups depend on XlsCellStyle's equals and hashCode. Reuse keeps one CellStyle per distinct
   * style, since a workbook holds a limited number of cell styles.
   */
  private Map<XlsCellStyle, CellStyle> styleCache = new HashMap<XlsCellStyle, CellStyle>();
  /**
   * Color lookup scans indexes below this value, and each created color is placed here before it
   * is incremented.
   */
  private short maxColorIndex = 10;


  /**
   * Create new wrapper.
   * 
   * @param format desired format for new workbook 
   */
  public XlsWrapper( XlsFileFormat format) {
    
    // Any format other than XLSX, including null, yields an HSSF workbook.
    workbook =  ( format == XlsFileFormat.XLSX ? (Workbook) new XSSFWorkbook() : (Workbook) new HSSFWorkbook() );
  }
  
  
  /**
   * Sets the cell style of a cell in the workbook. Applies either to
   * HSSF- or XSSF workbook.
   * 
   * <p>An internal style cache is queried for cell styles that can be
   * reused, so all equal cell styles reference the same CellStyle-object.
   * 
   * @param sheetNum
   * @param rowNum
   * @param columnNum
   * @param style
   */
  public void setCellStyle(int sheetNum, int rowNum, int columnNum, XlsCellStyle style) {

    CellStyle hssfStyle = styleCache.get(style);
    
    if ( hssfStyle == null ) {
      
      hssfStyle = workbook.createCellStyle();
      style.applyTo(hssfStyle, this);
      // The style is cached only after applyTo has filled it.
      styleCache.put(style, hssfStyle);
    }

    // With create true, missing sheets, rows and cells are created.
    Cell cell = getCell(sheetNum, rowNum, columnNum, true);
    cell.setCellStyle(hssfStyle);
  }


  /**
   * Gets cell from workbook.
   * If row or cell does not exist, this method creates
   * row or cell if create == true.
   * 
   * @param sheetNum 0 for first worksheets
   * @param rowNum 0 for first row
   * @param columnNum 0 for first column
   * @param create create row and cell, if not existent
   * @return null, if row does not exists or create==false and cell does not exist
   */
  public Cell getCell(int sheetNum, int rowNum, int columnNum, boolean create) {

    Row row = getRow( sheetNum, rowNum, create);
    if (row == null) return null;
    
    Cell cell = row.getCell(columnNum);

    if ( cell == null && create ) {
      cell = row.createCell(columnNum);
    }

    return cell;
  }
  
  
  /**
   * Returns the first palette index below maxColorIndex with the exact RGB. Otherwise, with
   * create, the color is added and its index returned; without create, maxColorIndex-1 is returned
   * even though it does not match.
   */
  public short getColorIndex( Color color, HSSFWorkbook workbook, boolean create ) {

    HSSFPalette palette = workbook.getCustomPalette();

    // The byte cast keeps the bit pattern, so 255 becomes -1.
    byte red   = (byte) color.getRed(); 
    byte green = (byte) color.getGreen();
    byte blue  = (byte) color.getBlue();

    for (short i=0 ; i<maxColorIndex ; i++ ) {

      HSSFColor current = palette.getColor(i);      
      if ( current == null ) continue;

      short[] rgb = current.getTriplet();
      Color compareColor = new Color(rgb[0], rgb[1], rgb[2]);
      if ( compareColor.equals(color) ) return i; // yep! a set color has been found
    }

    // no color has been found
    if ( create ) {

      palette.setColorAtIndex(maxColorIndex, red, green, blue);
      maxColorIndex++;
    }

    return (short) (maxColorIndex-1);
  }


  /**
   * Write workbook to an output stream.
   * 
   * @param stream
   * @param close
   * @throws IOException
   */
  public void save( OutputStream stream, boolean close ) throws IOException {
    
    // The stream is closed only when close is true; otherwise the caller keeps ownership.
    workbook.write( stream );
    
    if ( close ) {
      stream.close();
    }
  }


  /**
   * Gets POI Workbook. Either a HSSFWorkbook, or a XSSFWorkbook is returned here,
   * depending on what was specified when constructing the wrapper.
   * 
   * @return POI Workbook
   */
  public Workbook getWorkbook() {

    return workbook;
  }
  
  
  /**
   * Gets sheet from workbook.
   * If sheet does not exist, this method creates the missing
   * sheets if create == true.
   * 
   * @param sheetNum 0 for first sheet.
   * @param create create missing worksheets, if not existent
   * @return null, if sheet does not exists or create==false
   */
  public Sheet getSheet(int sheetNum, boolean create) {

    if (sheetNum >= workbook.getNumberOfSheets() ) {
      if (!create) return null;

      // All missing sheets up to sheetNum are created: with one sheet and sheetNum 3, three sheets
      // are added.
      while ( sheetNum >= workbook.getNumberOfSheets()) {
        workbook.createSheet();
      }
    }

    // now the sheetNum should exist
    return workbook.getSheetAt(sheetNum);
  }


  /**
   * Gets row from workbook.
   * If sheet or row does not exist, this method creates the missing
   * rows or sheets if create == true.
   * 
   * @param sheetNum 0 for first sheet.
   * @param rowNum 0 for first row
   * @param create create missing worksheets, if not existent
   * @return null, if sheet does not exists or create==false
   */
  public Row getRow(int sheetNum, int rowNum, boolean create) {

    Sheet sheet = getSheet(sheetNum, create);
    if ( sheet == null) return null;
    
    Row row = sheet.getRow(rowNum);
    if (row == null && create) { 
      row = sheet.createRow(rowNum);
    }
   
    return row;
  }


  /**
   * Sets column width.
   * 
   * @param sheetNum
   * @param colNum
   * @param width approx number of characters
   */
  public void setColumnWidth(int sheetNum, int colNum, int width) {
    
  	// A missing sheet is not created, and the call does nothing.
  	Sheet sheet = getSheet( sheetNum, false );
  	if ( sheet != null ) {
  		
  		// POI measures width in 1/256 of a character: width 40 gives 40*256/10 = 1024 units.
  		sheet.setColumnWidth( colNum, width * 256 / 10 );
  	}
  }
  
  /**
   * Freeze first several rows, so scrolling does not affect those panes.
   */
  public void freeze( int sheetNum, int rowNum ) {
  	
  	Sheet sheet = getSheet( sheetNum, false );
  	if ( sheet != null ) {
  	
  		// No columns are frozen, only the rows above rowNum.
  		sheet.createFreezePane(0, rowNum);  
  	}
  }

}
