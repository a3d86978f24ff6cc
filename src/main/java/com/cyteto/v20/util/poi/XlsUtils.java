package com.cyteto.v20.util.poi;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.RowList;
import com.cyteto.v20.util.XlsCell;
import com.cyteto.v20.util.XlsRow;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Utils for Excel XLS format.
 */
public class XlsUtils {


  /**
   * No grouping, at most six fraction digits, and no trailing zeros: 1234.5678912 formats as
   * "1234.567891" and 12.0 as "12".
   */
  private static final NumberFormat numberFormat = new DecimalFormat("####.######");
  /**
   * Column names built from this table have one or two letters, so they cover indexes 0..701
   * (A..ZZ).
   */
  public static final String XLS_COLUMN_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" ;


  /**
   * Set the cell value to a specified object. The runtime-type of the object
   * will decide the Excel format. For example, Strings, Numbers, Booleans, Dates.   
   * @param cell
   * @param value
   */
  public static void setValue( Cell cell, Object value ) {

    if ( value instanceof Number) {
      
      // Every Number is stored as a double, so a long above 2^53 loses precision.
      cell.setCellValue( ( (Number) value).doubleValue() );
    }
    else if ( value instanceof Boolean) {
      
      cell.setCellValue( ((Boolean) value).booleanValue() );
    }
    else if ( value instanceof Date) {
      
      cell.setCellValue( (Date) value );
    }
    else if ( value instanceof Calendar) {
      
      cell.setCellValue( (Calendar) value );
    }
    else {
      // Multi-line strings get the 'wrap text' cell style.
      String text = value.toString();
      // The style object is changed in place, so every cell sharing it gets the same wrap flag.
      // The value must not be null, since toString is called on it.
      CellStyle style = cell.getCellStyle();
      style.setWrapText( text != null && text.indexOf("\n") != -1 );
      cell.setCellValue( text );
    }
  }

  
  /**
   * Copy all cells from one row to another.
   * The target row is cleared first, then all cells of the source row
   * are copied.
   * 
   * <p>Null cells in source are copied by setting cell value to "".
   * 
   * @param source
   * @param target
   */
  public static void copyRow( Row source, Row target ) {

    // Clearing first drops target cells beyond the source range; clearRow leaves an empty-string
    // cell at column 0.
    clearRow(target);
    
    // getFirstCellNum is -1 for a row without cells, which skips the loop. getLastCellNum is one
    // past the last cell, so that index is visited too and its target cell gets "".
    for ( short c=source.getFirstCellNum() ; c > -1 && c <= source.getLastCellNum() ; c++ ) {
      
      Cell sourceCell = source.getCell(c);
      Cell targetCell = target.getCell(c);
      
      if ( targetCell == null ) targetCell = target.createCell(c);
      
      copyCell(sourceCell, targetCell);
    }

  }

  
  /**
   * Copy cell contents.
   * 
   * @param source this cell may be null. Then the target cell is set to "".
   * @param target
   */
  public static void copyCell( Cell source, Cell target ) {

    // A null source leaves the target's style unchanged, because the method returns before the
    // style is copied.
    if ( source == null ) {

      if ( target != null ) {
        // Set value empty string, rather than Cell.CELL_TYPE_BLANK.
        target.setCellValue("");
      }
      return;
    }
    else if ( source.getCellType() == Cell.CELL_TYPE_NUMERIC ) {

      target.setCellValue( source.getNumericCellValue());      
    }
    else if ( source.getCellType() == Cell.CELL_TYPE_STRING ) {

      // Multi-line strings get the 'wrap text' cell style.
      String text = source.getStringCellValue();
      // The wrap flag goes on the source style, which the target then shares through setCellStyle
      // below.
      CellStyle style = source.getCellStyle();
      style.setWrapText( text != null && text.indexOf("\n") != -1 );
      target.setCellValue(text);
      
    }
    else if ( source.getCellType() == Cell.CELL_TYPE_BOOLEAN ) {

      target.setCellValue( source.getBooleanCellValue() );
    }
    else if ( source.getCellType() == Cell.CELL_TYPE_ERROR ) {
      
      target.setCellErrorValue( source.getErrorCellValue() );
    }
    else if ( source.getCellType() == Cell.CELL_TYPE_BLANK ) {
      
      target.setCellType( Cell.CELL_TYPE_BLANK );
    }
    else if ( source.getCellType() == Cell.CELL_TYPE_FORMULA ) {
      
      // TODO: Implement
      setValue( target, "" );
      // Only an empty string reaches the target; the formula is not copied.
      Logger.getLogger("bsm.util.poi").warn(
          "Copying cells of type FORMULA is currently not supported.");
    }
    else {
      
      // This should never be reached; all known cells should have been treated.
      setValue( target, "" );
      Logger.getLogger("bsm.util.poi").warn(
          "Copying cells of type '" + source.getCellType() + "'" +
          " is currently not supported.");      
    }      
    
    // Target and source end up referencing the same CellStyle object.
    target.setCellStyle( source.getCellStyle() );
  }

  
  /**
   * Gets the Cell of a specified spreadsheet.
   * If cell does not exist and create is set, it is created.
   *
   * @param create create an empty cell, if cell does not exist
   * @return null, if cell is not accessible in the spreadsheet
   * or if not created
   */
  public static Cell getCell(Sheet sheet, int rowNum, short cellNum, boolean create) {

    Row row = sheet.getRow(rowNum);
    if (row == null) {
      if (!create) return null;
      row = sheet.createRow(rowNum);
    }

    Cell cell = row.getCell(cellNum);
    if (cell == null && create) {
      cell = row.createCell(cellNum);
      // A new cell holds an empty string, so it is a string cell rather than a blank one.
      cell.setCellValue("");
    }

    return cell;
  }

  /**
   * Insert a new row at specified position. Contents of sheet
   * are rearranged.
   */
  public static Row insertRow(Sheet sheet, int rowNum) {

    // Rows with no cells report -1 as their first cell index. This turns each one into a row with
    // one cell before clearRow and copyRow run.
    fillEmptyRows(sheet);

    // Create a new row at the end of sheet
    // In the next step, we will copy row after row, starting at the end
    sheet.createRow(sheet.getLastRowNum() + 1);

    // Copy rows from bottom to target row

    for (int i=sheet.getLastRowNum(); i > rowNum; i--) {
      // Going bottom-up, row i takes row i-1 before i-1 is overwritten. With rows 0..4 and rowNum
      // 2, row 5 is added, then 4->5, 3->4 and 2->3 are copied. Only values and styles move.
      Row sourceRow = sheet.getRow(i-1);
      Row targetRow = sheet.getRow(i);

      // A gap above clears the target so it does not keep the content that moved down.
      if ( sourceRow == null ) {
        if ( targetRow != null ) clearRow(targetRow);
        continue;
      }
      
      if (targetRow == null) {
        targetRow = sheet.createRow(i);
      }
      copyRow(sourceRow, targetRow);
    }

    // Clear target row
    Row row = sheet.getRow(rowNum);
    if (row == null) {
      row = sheet.createRow(rowNum);
    }
    // The returned row holds one empty-string cell at column 0.
    clearRow(row);

    return row;
  }

  /**
   * Afterwards the row always has exactly one cell: an empty string at column 0. Removing cells
   * inside the first loop would change getLastCellNum while it is iterating.
   */
  public static void clearRow(Row row) {

    // Collect cells first and remove them afterwards, not inside the loop.
    Vector<Cell> deletables = new Vector<Cell>();
    for (short i=row.getFirstCellNum() ; i<= row.getLastCellNum() ; i++) {
      Cell cell = row.getCell(i);
      if (cell != null) {
        deletables.add(cell);
      }
    }
    for (int i=0 ; i<deletables.size() ; i++) {
      row.removeCell(deletables.get(i));
    }
    Cell cell = row.createCell(0);
    cell.setCellValue("");
  }

  public static void fillEmptyRows(Sheet sheet) {

    for (int r= sheet.getFirstRowNum() ; r <= sheet.getLastRowNum() ; r++) {
      Row row = sheet.getRow(r);
      if ( row == null) continue;
      // Skips missing rows and rows that already have cells. createRow below replaces an existing
      // row that has no cells.
      if ( row.getFirstCellNum() != -1 || row.getLastCellNum() != -1) continue;

      // oops, found an empty row
      row = sheet.createRow(r);
      Cell cell = row.createCell(0);
      cell.setCellValue("");
    }
  }

  /**
   *
   * @param startRow
   * @param endRow inclusive
   * @param number how many times the block should be duplicated
   */
  public static void duplicateRows(Sheet sheet, int startRow, int endRow, int number) {

    // For startRow 2, endRow 3 and number 2: rowCount is 2, four rows are inserted at 4, and rows
    // 2,3 are copied to 4,5 and to 6,7.
    int rowCount = endRow - startRow + 1;

    // insert rows
    for (int i=0 ; i<rowCount * number ; i++) {
      // Each insert happens at the same index and pushes earlier inserted rows down, so all
      // inserted rows sit directly below the block.
      insertRow(sheet, endRow+1);
    }

    // fill in rows
    fillEmptyRows(sheet);
    for (int n=0 ; n < number ; n++) {
      for (int i=0 ; i<rowCount ; i++) {
        // The target index is startRow + rowCount*(n+1) + i.
        copyRow(sheet.getRow(startRow+i), sheet.getRow(startRow+rowCount+n*rowCount+i));
      }
    }
  }

  /**
   * Debug output with detailed info about cell contents.
   * @param workbook
   */
  public static String debug(Workbook workbook) {

    StringBuffer result = new StringBuffer();

    for (int ws=0 ; ws < workbook.getNumberOfSheets() ; ws++) {

      Sheet sheet = workbook.getSheetAt(ws);
      result.append("Sheet "+ ws + " '" + workbook.getSheetName(ws) + "'\n");
      result.append(debug(sheet));
      result.append('\n');
    }

    return result.toString();
  }

  /**
   * Debug output with detailed info about cell contents.
   */
  public static String debug(Sheet sheet) {
    
    StringBuffer result = new StringBuffer();

    for (int r = sheet.getFirstRowNum() ; r<=sheet.getLastRowNum() ; r++) {

      Row row = sheet.getRow(r);

      result.append("Row " + r) ;
      if ( row == null) {
        result.append(" ( null row )");
      } else {
        result.append(" ( cells: " + row.getFirstCellNum() + " - " + row.getLastCellNum() + " )  ");
      }

      if (row != null) {
        String sep = "";
        // c >= 0 stops at once for a row with no cells.
        for ( short c=row.getFirstCellNum() ; c>=0 && c<= row.getLastCellNum() ; c++ ) { 
          Cell cell = row.getCell(c);
          result.append(sep + "[" + c + "] " + debug(cell));        
          sep = "  ";
        }
      }
      result.append('\n');
    }

    return result.toString();
  }


  /**
   * Debug output for one cell.
   */
  public static String debug(Cell cell) {

    if (cell == null) return "null";

    return getStringValue(cell);
  }

  /**
   * Inspect cell and return it as String.
   * @return type-dependent string conversion of cell
   */
  public static String getStringValue( Cell cell ) {

    return getStringValue(cell, false);
  }

  /**
   * Inspect cell and return it as String.
   * @return type-dependent string conversion of cell.
   *         With preferDate, numeric cells are returned as date time string.
   */
  public static String getStringValue( Cell cell, boolean preferDate ) {

    // The cell must not be null.
    if (cell.getCellType() == Cell.CELL_TYPE_STRING) {

      return cell.getStringCellValue();
    }
    else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {

      if (preferDate) {
        // The numeric value is read as a spreadsheet date serial.
        return new DateTime(cell.getDateCellValue()).getDateTimeString();
      }
      else {
        // Rounded to six fraction digits, for example 3.14159265 -> "3.141593".
        return numberFormat.format(cell.getNumericCellValue());
      }
    }
    else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {

      return "" + cell.getBooleanCellValue();
    }
    else if (cell.getCellType() == Cell.CELL_TYPE_ERROR) {

      return "<Error:Code=" + cell.getErrorCellValue() + ">";
    }
    else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {

      // Neither the formula nor its cached result is read.
      return "<Formula>";
    }
    else if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {

      return "";
    }
    else {
      return "Unknown cell type " + cell.getCellType();
    }
  }


  /**
   *
   * @param xlsFile
   * @return list of names of worksheets
   *
   * @throws IOException if a low-level IO problem occurs
   * @throws InvalidFormatException if xlsFile is not a valid Excel file (neither xls nor ooxml format)
   */
  public static List<String> getSheetNames(InputStream xlsFile)
      throws IOException, InvalidFormatException {

    return getSheetNames(loadWorkbook(xlsFile));
  }


  /**
   *
   * @param workbook
   * @return list of names of worksheets
   */
  public static List<String> getSheetNames(Workbook workbook) {
    
    List<String> names = new ArrayList<String>();

    for (int i=0 ; i< workbook.getNumberOfSheets() ; i++) {
      names.add(workbook.getSheetName(i));
    }

    return names;
  }
  
  /**
   *
   * @param xlsFile
   *
   * @throws IOException if a low-level IO problem occurs
   * @throws InvalidFormatException if xlsFile is not a valid Excel file (neither xls nor ooxml format)
   */
  public static Workbook loadWorkbook(InputStream xlsFile)
      throws IOException, InvalidFormatException {

    return WorkbookFactory.create(xlsFile);
  }

  /**
   *
   * @param xlsFile
   * @param worksheetName name of worksheet to read. Null -> read first worksheet
   *
   * @throws IOException if a low-level IO problem occurs
   * @throws InvalidFormatException if xlsFile is not a valid Excel file (neither xls nor ooxml format)
   * @see #readWorksheet(Workbook, String, int)
   */
  public static RowList readWorksheet(InputStream xlsFile, String worksheetName)
      throws IOException, InvalidFormatException {

    return readWorksheet(loadWorkbook(xlsFile), worksheetName);
  }

  /**
   *
   * @param workbook
   * @param worksheetName name of worksheet to read. Null -> read first worksheet
   * 
   * @see #readWorksheet(Workbook, String, int)
   */
  public static RowList readWorksheet(Workbook workbook, String worksheetName) {

    return readWorksheet(workbook, worksheetName, 1);
  }
  
  /**
   * Blank cells are converted to a value of empty string values.
   *
   * The first row of the spreadsheet contains the column names.
   * Duplicate names are made unique.
   *
   * @param workbook
   * @param worksheetName name of worksheet to read. Null -> read first worksheet
   * @param startIndex row index inside worksheet to start with, first is index 0.
   * 
   * @see #readWorksheet(Workbook, String)
   */
  public static RowList readWorksheet(Workbook workbook, String worksheetName, int startIndex) {

    RowList result = new RowList();
    
    // get worksheet
    Sheet worksheet = ( worksheetName==null ? workbook.getSheetAt(0) : workbook.getSheet(worksheetName) ) ;

    // Columns
    List<String> columnNames = new ArrayList<String>();
    // Column names come from the sheet's first existing row. With startIndex 1, data starts right
    // after it; with 0, the header row is also returned as data. worksheetName must name an
    // existing sheet.
    Row row = worksheet.getRow(worksheet.getFirstRowNum());
    // Names start at column 0, as the padded data rows do; getLastCellNum is one past the last
    // cell, so the loop stops before it.
    for ( short c=0 ; c>=0 && c< row.getLastCellNum() ; c++ ) {
      
      Cell cell = row.getCell(c);
      
      if (cell == null) {
        addUniqueColumn(columnNames, "Column-" + c);
      }
      else {
        addUniqueColumn(columnNames, getStringValue(cell));
      }
    }
    result.setColumnNames(columnNames);

    // Rows
    for ( int r = worksheet.getFirstRowNum() + startIndex; r <= worksheet.getLastRowNum(); r++) {
      
      // A missing row still adds an empty XlsRow, so list positions follow sheet rows.
      XlsRow columnValues = new XlsRow();
      
      // get worksheet row
      row = worksheet.getRow(r);
      if (row != null) {

        // for all cells before the first cell, hold spaces
        int i=0;
        // Padding keeps the list index equal to the column index.
        while (i<row.getFirstCellNum()) {
          columnValues.add(XlsCell.NULL_CELL);
          i++;
        }
        
        for ( short c=row.getFirstCellNum() ; c >= 0 && c < row.getLastCellNum() ; c++ ) {

          Cell cell = row.getCell(c);
          
          if (cell == null) {
            columnValues.add(XlsCell.NULL_CELL);
          }
          else {
            columnValues.add(createCell(cell));
          }
        }

      }
      
      result.add(columnValues);
    }

    return result;
  }

  /**
   * Create new XlsCell from existing POI-cell.
   */
  private static XlsCell createCell(Cell cell) {
    
    if (cell.getCellType() == Cell.CELL_TYPE_STRING) {

      String text = cell.getStringCellValue();
      // String cells are trimmed here, unlike in getStringValue.
      if ( text != null ) text = text.trim() ;
      return new XlsCell(new Value(text));
    }
    
    else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {

      Date date = null;
      
      try {
        // Any exception leaves date null; the numeric value is kept either way.
        date = cell.getDateCellValue(); // may fail, if cell is not date
      }
      catch (Exception ex) {
        // nothing to do - cell is not date 
      }

      return new XlsCell(date,
                         cell.getNumericCellValue()
      );
    }

    else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {

      return new XlsCell(new Value(cell.getBooleanCellValue()));
    }

    else if (cell.getCellType() == Cell.CELL_TYPE_ERROR) {

      return XlsCell.error("Error:Code=" + cell.getErrorCellValue());
    }

    else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {

      return new XlsCell(new Value("<Formula>"));
    }

    else if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {

      return new XlsCell(new Value(""));
    }

    return XlsCell.error(
        "Unknown cell type " + cell.getCellType());
  }
  
  
  /**
   * The suffix is appended to the last candidate, not to the original: with "A" and "A-2" present,
   * "A" becomes "A-2-3".
   */
  private static void addUniqueColumn(List<String> columnNames, String originalName) {
    
    int count = 2;
    String name = originalName;
    
    while ( columnNames.contains(name) ) {
      
      name = name + "-" + count;
      count++;
    }
    
    columnNames.add(name);
  }
  

  /**
   * Inspect cell and return it as number.
   * @return type-dependent number conversion of cell.
   */
  public static double getNumberValue( Cell cell ) {

    try {
      // The value passes through the six-digit string form, so it is rounded. Text that does not
      // start with a number, booleans, errors, formulas and blanks give 0.0; "12abc" parses as 12.
      return numberFormat.parse(getStringValue(cell, false)).doubleValue();
    }
    catch (ParseException ex) {

      return 0.0;
    }
  }
  
  
  /**
   * Gets name of column as string. Column names range from A to Z (0 to 25),
   * then AA to AZ, ...
   */
  public static String getXlsColumnName(int columnIndex) {

    // 25 -> "Z"; 26 -> left 0, right 0 -> "AA"; 701 -> left 25, right 25 -> "ZZ"; 702 gives left
    // 26 and throws.
    if ( columnIndex < XLS_COLUMN_LETTERS.length() ) {
      return "" + XLS_COLUMN_LETTERS.charAt(columnIndex);
    }

    int left = columnIndex / XLS_COLUMN_LETTERS.length() -1;
    if ( left >= XLS_COLUMN_LETTERS.length() ) {
      throw new RuntimeException("Cannot name columns > 67626");
    }
    int right = columnIndex % XLS_COLUMN_LETTERS.length();

    return "" +
           XLS_COLUMN_LETTERS.charAt(left) +
           XLS_COLUMN_LETTERS.charAt(right);
  }
  
  
  /**
   * Converts spreadsheet column name to column index.
   */
  public static int getXlsColumnIndex(String columnName) {
    
    // Only one or two letters are accepted. Matching is case-sensitive, and a character outside
    // A-Z counts as -1.
    if ( columnName.length() < 1 || columnName.length() > 2) {
      throw new RuntimeException("Illegal column name. Allowed A, B, ..., ZZ");
    }
    
    if ( columnName.length() == 1 ) {
      return getSingleCharIndex(columnName.charAt(0));
    }
    else {
      // The +1 skips the 26 single-letter names: "AA" -> 1*26+0 = 26, "ZZ" -> 26*26+25 = 701. This
      // is the inverse of getXlsColumnName.
      int left = getSingleCharIndex(columnName.charAt(0)) + 1;
      int right = getSingleCharIndex(columnName.charAt(1));

      return left * XLS_COLUMN_LETTERS.length() + right;
    }
  }
  
  
  private static int getSingleCharIndex(char c) {
    
    for (int i=0 ; i<XLS_COLUMN_LETTERS.length() ; i++) {
      
      if ( XLS_COLUMN_LETTERS.charAt(i) == c ) return i;
    }
    
    return -1;
  }
  
  
}
