/*
 * Keeps a sparse, multi-sheet grid of Cell objects, stored per worksheet in a Hashtable keyed by
 * "x:y", and renders the selected sheet as HTML, as iText tables for PDF or RTF, as CSV, or as
 * tokens for a format Writer. Cells enter through fill, which stamps each one with its address and
 * a back-reference to this object and widens the sheet's min/max bounds. The rendering loops read
 * those bounds. All unnamed operations act on currentWorksheet. The named-sheet variants point
 * currentWorksheet at the named sheet for one call and then restore it. createHTML, format and
 * createCSV2 read properties through getCellProperty, so "cell_default:" worksheet defaults apply
 * there. addToRTF_PDF and addToTable read Cell.getProperty directly, so those defaults reach them
 * only after optimize has copied them into the cells.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.ValueTokenAdapter;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.HyphenationAuto;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Is not synchronized, and the named-sheet methods temporarily reassign currentWorksheet, so one
 * instance should be driven by a single thread at a time.
 */
public class SpreadSheet {

   /**
    * SimpleDateFormat patterns that format builds its DATE, DATETIME and TIME formatters from on
    * each call; nothing in the code shown changes them after construction.
    */
   private String dateFormat = "dd.MM.yyyy";
   private String dateTimeFormat = "dd.MM.yyyy HH:mm:ss";
   private String timeFormat = "HH:mm:ss";

   /**
    * Maps each worksheet name to its Worksheet. Hashtable enumeration order is not insertion
    * order, so the indexes used by getWorksheetName do not follow creation order.
    */
   protected Hashtable worksheets;

   /**
    * Target of every call without a worksheet name. The constructor sets it to "default", so it is
    * non-null until a named-sheet call looks up a name that does not exist.
    */
   protected Worksheet currentWorksheet;

   /**
    * Spreadsheet-wide settings; beginHTML reads BGCOLOR, FONT.FACE and FONT.SIZE from here.
    */
   protected Hashtable documentProperties;

   /**
    * A cache for number formats, keyed by the number of digits.
    */
   private Map numberFormats = new HashMap();

   /**
    * Passed to Cell.format and to ValueTokenAdapter.writeCell, which produce the localized cell
    * text.
    */
   private Translator translator;


   /**              A public constructor. */
   public SpreadSheet( Translator translator ) {
      // Creating and selecting "default" here is what lets every unnamed method dereference
      // currentWorksheet right after construction.
      this.translator = translator;
      worksheets = new Hashtable();
      documentProperties = new Hashtable();
      createWorksheet( "default" );
      selectWorksheet( "default" );
   }

   /**
    * Delegates to a one-cell fill, so the cell also receives its address and spreadsheet
    * reference, and the sheet bounds grow to include x and y.
    */
   public void set( int x, int y, Cell cell ) {
      fill( x, y, x, y, cell );
   }
   /**
    * Swaps currentWorksheet for the duration of the fill. An unknown name makes currentWorksheet
    * null, and fill then throws NullPointerException.
    */
   public void set( String worksheetName, int x, int y, Cell cell ) {
      Worksheet saveWorksheet = currentWorksheet;
      currentWorksheet = (Worksheet) worksheets.get( worksheetName );
      fill( x, y, x, y, cell );
      currentWorksheet = saveWorksheet;
   }

   /** Sets the value of a currentWorksheet property. */
   public void setWorksheetProperty( String property, String value ) {
      // Stores the key exactly as given. Keys are case-sensitive here, unlike setCellProperty,
      // which upper-cases them.
      currentWorksheet.properties.put( property, value );
   }

   /** Sets the value of a cell property. */
   public void setCellProperty( int x1, int y1, int x2, int y2, String property, String value ) {
      // Both ranges are inclusive, and a reversed range such as x1 = 5, x2 = 3 does nothing. A
      // missing position first gets an empty-text Cell through set, so the property has an object
      // to live on, and that new cell also widens the sheet bounds.
      for ( int x = x1; x <= x2; x++ ) {
         for ( int y = y1; y <= y2; y++ ) {
            Cell cell = get( x, y );
            if ( cell == null ) {
               cell = new Cell( "" );
               set( x, y, cell );
            }
            // Upper-casing makes lookups by names like "BGCOLOR" or "FONT.COLOR" in the renderers
            // match whatever case the caller used.
            cell.setProperty( property.toUpperCase(), value );
         }
      }
   }

   /** Sets a property formula on the cells of the range. */
   public void setCellProperty( int x1, int y1, int x2, int y2, Formula formula ) {
      // Same walk as the string overload: missing positions get an empty cell first, then every
      // cell in the range receives the same Formula object.
      for ( int x = x1; x <= x2; x++ ) {
         for ( int y = y1; y <= y2; y++ ) {
            Cell cell = get( x, y );
            if ( cell == null ) {
               cell = new Cell( "" );
               set( x, y, cell );
            }
            cell.setPropertyFormula( formula );
         }
      }
   }

   /** Sets the default value of a cell property for the current worksheet. */
   public void setDefaultCellProperty( String property, String value ) {
      // Produces keys like "cell_default:ALIGN". getCellProperty and optimize recognise defaults
      // only by this exact prefix.
      setWorksheetProperty( "cell_default:" + property.toUpperCase(), value );
   }

   /** Sets the value of a document property. */
   public void setDocumentProperty( String property, String value ) {
      documentProperties.put( property, value );
   }

   /** Gets the current worksheet name. */
   public String getCurrentWorksheet() {
      return currentWorksheet.name;
   }

   /** Gets the amount of worksheets. */
   public int getWorksheetCount() {
      return worksheets.size();
   }

   /** Gets the name of the worksheet at the specified index. */
   public String getWorksheetName( int index ) {
      // Walks the Hashtable enumeration counting keys. An index at or beyond the sheet count
      // returns null, and index 0 is not necessarily "default".
      Enumeration keys = worksheets.keys();
      int i = 0;
      while ( keys.hasMoreElements() ) {
         String name = (String) keys.nextElement();
         if ( i == index ) {
            return name;
         }
         i++;
      }
      return null;
   }

   /** Indicates if the spreadsheet is empty or not. */
   public boolean isEmpty() {
      // Only cells count. A sheet holding properties but no cells is empty, while blank cells
      // created by setCellProperty make it non-empty, and format then renders it.
      if ( worksheets.isEmpty() ) {
         return true;
      }
      boolean empty = true;
      for ( Iterator iterator = worksheets.values().iterator(); iterator.hasNext(); ) {
         Worksheet worksheet = (Worksheet) iterator.next();
         if ( !worksheet.data.isEmpty() ) {
            empty = false;
            break;
         }
      }
      return empty;
   }

   /**
    * Bounds start at 0, so an empty sheet still reports 0 and the 0..max loops in the renderers
    * visit one row and one column.
    */
   public int getMaxX() {
      return currentWorksheet.maxX;
   }

   public int getMaxY() {
      return currentWorksheet.maxY;
   }

   /** Returns the value of a cell. */
   public Cell get( int x, int y ) {
      // Column 3, row 7 is stored under the key "3:7", so coordinates must be rebuilt exactly this
      // way to find a cell.
      return (Cell) currentWorksheet.data.get( x + ":" + y );
   }
   /** Returns the value of a cell. */
   public Cell get( String worksheetName, int x, int y ) {
      // Same swap-and-restore pattern as the named set; an unknown sheet name ends in
      // NullPointerException inside get.
      Worksheet saveWorksheet = currentWorksheet;
      currentWorksheet = (Worksheet) worksheets.get( worksheetName );
      Cell cell = get( x, y );
      currentWorksheet = saveWorksheet;
      return cell;
   }

   /**
    * A missing cell yields "", whereas an existing cell yields whatever its Value's stringValue
    * returns.
    */
   public String getString( int x, int y ) {
      Cell cell = get( x, y );
      if ( cell == null ) {
         return "";
      }
      return cell.getValue().stringValue();
   }

   /**
    * Formats through the translator, so the text can differ from getString for the same cell.
    * Missing cells yield "".
    */
   public String getFormatted( int x, int y ) {
      Cell cell = get( x, y );
      if ( cell == null ) {
         return "";
      }
      return cell.format( translator );
   }

   public String getString( String worksheet, int x, int y ) {
      // Reads from the named worksheet.
      Cell cell = get( worksheet, x, y );
      if ( cell == null ) {
         return "";
      }
      return cell.getValue().stringValue();
   }

   /**
    * A missing cell reads as 0.0, so callers cannot tell an absent cell from a stored zero.
    */
   public double getNumber( int x, int y ) {
      Cell cell = get( x, y );
      if ( cell == null ) {
         return 0.0;
      }
      return cell.getValue().doubleValue();
   }

   public double getNumber( String worksheet, int x, int y ) {
      Cell cell = get( worksheet, x, y );
      if ( cell == null ) {
         return 0.0;
      }
      return cell.getValue().doubleValue();
   }

   /** Returns the value of a document property. */
   public String getDocumentProperty( String property ) {
      return (String) documentProperties.get( property );
   }

   /** Returns the value of a currentWorksheet property. */
   public String getWorksheetProperty( String property ) {
      return (String) currentWorksheet.properties.get( property );
   }

   /** Returns the value of a property of the named worksheet. */
   public String getWorksheetProperty( String worksheetName, String property ) {
      // Looks the sheet up directly, without touching currentWorksheet. An unknown name throws
      // NullPointerException.
      Worksheet worksheet = (Worksheet) worksheets.get( worksheetName );
      return (String) worksheet.properties.get( property );
   }

   /** Returns a property of a given cell, falling back to the worksheet default. */
   public String getCellProperty( Address address, String property ) {
      // Passes the address's worksheet name through; when that name is null the lookup falls back
      // to the current sheet.
      return getCellProperty( address.getWorksheet(), address.getX(), address.getY(), property );
   }

   /** Returns a property of a given cell, falling back to the worksheet default. */
   public String getCellProperty( int x, int y, String property ) {
      return getCellProperty( null, x, y, property );
   }

   /** Returns a property of a given cell, falling back to the worksheet default. */
   public String getCellProperty( String worksheet, int x, int y, String property ) {
      // The worksheet default is looked up first. A property set on the cell itself overrides it.
      // When a worksheet name is given, both the cell and the default come from the named sheet.
      String value = null;
      // The default key is built from property without upper-casing, while setDefaultCellProperty
      // upper-cases. After setDefaultCellProperty("align", "right"), a lookup of "ALIGN" finds
      // "right", but a lookup of "align" finds no default.
      if ( value == null ) {
         if ( worksheet == null ) {
            value = getWorksheetProperty( "cell_default:" + property );
         }
         else {
            value = getWorksheetProperty( worksheet, "cell_default:" + property );
         }
      }
      // The cell is taken from the same sheet as the default, so a named lookup never mixes a
      // default from the current sheet with a cell from another.
      Cell cell = ( worksheet == null ) ? get( x, y ) : get( worksheet, x, y );
      if ( cell != null ) {
         String newValue = cell.getProperty( property );
         if ( newValue != null ) {
            value = newValue;
         }
      }
      return value;
   }

   /** Creates a font object for the given parameters. */
   public Font getFont( String fontColor, String fontSize, String fontStyle, int fontsize ) {
      // Font style
      int style = Font.NORMAL;
      // Each comparison ignores case and later matches overwrite earlier ones. Any unrecognised
      // style, or none, leaves Font.NORMAL.
      if ( fontStyle != null ) {
         if ( fontStyle.toUpperCase().equals( "BOLD" ) ) {
            style = Font.BOLD;
         }
         if ( fontStyle.toUpperCase().equals( "ITALIC" ) ) {
            style = Font.ITALIC;
         }
         if ( fontStyle.toUpperCase().equals( "BOLDITALIC" ) ) {
            style = Font.BOLDITALIC;
         }
         if ( fontStyle.toUpperCase().equals( "UNDERLINE" ) ) {
            style = Font.UNDERLINE;
         }
      }

      // fontsize is the base size. "+2" multiplies by 1.1 twice, so 8 becomes 9.68. For a leading
      // "-" the loop runs while i is above the parsed number, so -1 divides once and 8 becomes
      // about 7.27. Any other text sets the size outright, so "12" gives 12.
      float size = fontsize;
      if ( fontSize != null ) {
         int sizeMod = new Value( fontSize ).intValue();
         if ( fontSize.startsWith( "+" ) ) {
            for ( int i = 0; i < sizeMod; i++ ) {
               size *= 1.1;
            }
         }
         else if ( fontSize.startsWith( "-" ) ) {
            for ( int i = 0; i > sizeMod; i-- ) {
               size /= 1.1;
            }
         }
         else {
            size = sizeMod;
         }
      }

      // Font Color
      Color color = ( fontColor == null ) ? new Color( 0, 0, 0 ) : parseColor( fontColor );
      // A null color falls back to black above. The font is always Helvetica with CP1252 encoding
      // and the embedded flag set; only size, style and color vary.
      return FontFactory.getFont( FontFactory.HELVETICA, BaseFont.CP1252, true, size, style, color );
   }

   private static Color parseColor( String color ) {
      // Accepts "#FF0000" and "FF0000" alike: the first three hex pairs become red, green and
      // blue, giving 255, 0, 0 here. Fewer than six characters throws
      // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
      if ( color.startsWith( "#" ) ) {
         color = color.substring( 1 );
      }
      color = color.toUpperCase();
      return new Color( Integer.valueOf( color.substring( 0, 2 ), 16 ).intValue(),
            Integer.valueOf( color.substring( 2, 4 ), 16 ).intValue(),
            Integer.valueOf( color.substring( 4, 6 ), 16 ).intValue() );
   }

   /** Returns the cell at 0,0, creating it if needed. */
   public Cell getBase() {
      // Creating the cell through set places it at 0,0 with its address set, so callers can hang
      // properties on it right away.
      Cell base = get( 0, 0 );
      if ( base == null ) {
         base = new Cell( "" );
         set( 0, 0, base );
      }
      return base;
   }

   /** Returns a cell that overlaps with the given cell. */
   public Cell getOrigin( int xc, int yc ) {
      // Scans every position from 0,0 to xc,yc column by column, skipping the target itself, and
      // returns the first cell whose overlaps reports that it covers xc,yc. The cost grows with
      // (xc+1)*(yc+1), and createTable calls this for every position.
      for ( int x = 0; x <= xc; x++ ) {
         for ( int y = 0; y <= yc; y++ ) {
            if ( x == xc && y == yc ) {
               continue;
            }
            Cell c = get( x, y );
            if ( c != null && c.overlaps( xc, yc ) ) {
               return c;
            }
         }
      }
      return null;
   }

   /** Returns the row span of a cell. */
   public int getRowSpan( int x, int y ) {
      // Returns 0 for a missing cell. createHTML and format only emit a span above 1, so both 0
      // and 1 mean no span.
      Cell c = get( x, y );
      if ( c == null ) {
         return 0;
      }
      return c.getRowSpan();
   }

   /** Returns the col span of a cell. */
   public int getColSpan( int x, int y ) {
      Cell c = get( x, y );
      if ( c == null ) {
         return 0;
      }
      return c.getColSpan();
   }

   public void createWorksheet( String name ) {
      // Hashtable.put replaces any sheet already stored under this name, discarding its cells and
      // properties; selectWorksheet avoids this by checking first.
      Worksheet worksheet = new Worksheet();
      worksheet.name = name;
      worksheet.data = new Hashtable();
      worksheet.properties = new Hashtable();
      worksheet.hidden = new Hashtable();
      worksheets.put( worksheet.name, worksheet );
   }

   public void selectWorksheet( String name ) {
      // Creates the sheet on demand, so selecting a name never leaves currentWorksheet null.
      if ( worksheets.get( name ) == null ) {
         createWorksheet( name );
      }
      currentWorksheet = (Worksheet) worksheets.get( name );
   }

   public boolean hasWorksheet( String name ) {
      return worksheets.get( name ) != null;
   }

   /** Fills the given range with the cell and extends the minX, minY, maxX, maxY bounds. */
   public void fill( String worksheetName, int x1, int y1, int x2, int y2, Cell cell ) {
      Worksheet saveWorksheet = currentWorksheet;
      currentWorksheet = (Worksheet) worksheets.get( worksheetName );
      fill( x1, y1, x2, y2, cell );
      currentWorksheet = saveWorksheet;
   }

   /** Fills the given range with the cell and extends the minX, minY, maxX, maxY bounds. */
   public void fill( int x1, int y1, int x2, int y2, Cell cell ) {
      // The first position receives the passed cell itself, and every later one receives a new
      // Cell(cell). Each slot therefore owns a distinct object, and setAddress on one does not
      // move another. For example, fill(2,1,4,1,c) stores c at "2:1" and copies at "3:1" and
      // "4:1". A null cell removes the cells in the range instead.
      boolean cloneCell = false;
      for ( int x = x1; x <= x2; x++ ) {
         for ( int y = y1; y <= y2; y++ ) {
            if ( cell != null ) {
               Cell newCell = cell;
               if ( !cloneCell ) {
                  cloneCell = true;
               }
               else {
                  newCell = new Cell( cell );
               }
               newCell.setAddress( new Address( currentWorksheet.name, x, y, false ) );
               newCell.setSpreadSheet( this );
               currentWorksheet.data.put( x + ":" + y, newCell );
            }
            else if ( currentWorksheet.data.get( x + ":" + y ) != null ) {
               currentWorksheet.data.remove( x + ":" + y );
            }
         }
      }
      // Bounds are widened from both corners even when the loops did nothing. They never shrink,
      // not even after a null fill removed cells; only clear resets them.
      if ( x1 < currentWorksheet.minX ) {
         currentWorksheet.minX = x1;
      }
      if ( x2 < currentWorksheet.minX ) {
         currentWorksheet.minX = x2;
      }
      if ( y1 < currentWorksheet.minY ) {
         currentWorksheet.minY = y1;
      }
      if ( y2 < currentWorksheet.minY ) {
         currentWorksheet.minY = y2;
      }
      if ( x1 > currentWorksheet.maxX ) {
         currentWorksheet.maxX = x1;
      }
      if ( x2 > currentWorksheet.maxX ) {
         currentWorksheet.maxX = x2;
      }
      if ( y1 > currentWorksheet.maxY ) {
         currentWorksheet.maxY = y1;
      }
      if ( y2 > currentWorksheet.maxY ) {
         currentWorksheet.maxY = y2;
      }
   }

   /** Hides a column. */
   public void hideColumn( int column ) {
      // The value only marks presence; createHTML is the one renderer shown that consults these
      // "C:n" and "R:n" markers.
      currentWorksheet.hidden.put( "C:" + column, "C:" + column );
   }

   /** Hides a row. */
   public void hideRow( int row ) {
      currentWorksheet.hidden.put( "R:" + row, "R:" + row );
   }

   /** Copies a range to a second position. A higher level copy method. */
   public void copy( int xs1, int ys1, int xs2, int ys2, int xt1, int yt1 ) {
      copy( currentWorksheet.name, xs1, ys1, xs2, ys2, currentWorksheet.name, xt1, yt1 );
   }

   /** Copies a range to a second position */
   public void copy( String sourceWorksheet, int xs1, int ys1, int xs2, int ys2, String targetWorksheet, int xt1, int yt1 ) {
      // Offsets run from 0 to the source width and height inclusive. Missing source cells leave
      // the target position untouched rather than clearing it. Each clone is stored through set,
      // which places that clone object itself.
      for ( int x = 0; x <= (xs2 - xs1); x++ ) {
         for ( int y = 0; y <= (ys2 - ys1); y++ ) {
            Cell cell = get( sourceWorksheet, xs1 + x, ys1 + y );
            if ( cell != null ) {
               Cell clone = new Cell( cell );
               set( targetWorksheet, xt1 + x, yt1 + y, clone );
            }
         }
      }
   }

   /** Copies the default cell properties into every cell of the current worksheet that lacks them. */
   public void optimize() {
      // After this runs, cells carry explicit copies of the defaults, so later changes to a
      // "cell_default:" value no longer reach them. It also lets the PDF paths, which read cell
      // properties directly, see the defaults.
      Vector defaultProperties = new Vector();
      Vector defaultValues = new Vector();

      Enumeration e = currentWorksheet.properties.keys();
      while ( e.hasMoreElements() ) {
         String property = (String) e.nextElement();
         if ( property.startsWith( "cell_default:" ) ) {
            String value = (String) currentWorksheet.properties.get( property );
            // Cuts at the first colon, so "cell_default:FONT.COLOR" becomes "FONT.COLOR" and keeps
            // the dot and everything after it.
            property = property.substring( property.indexOf( ":" ) + 1 );
            defaultProperties.addElement( property );
            defaultValues.addElement( value );
         }
      }

      String[] workSheetProperties = new String[ defaultProperties.size() ];
      String[] workSheetValues = new String[ defaultValues.size() ];

      defaultProperties.copyInto( workSheetProperties );
      defaultValues.copyInto( workSheetValues );

      // Only coordinates from 0 to the max bounds are visited, so cells at negative coordinates
      // keep their gaps.
      for ( int y = 0; y <= currentWorksheet.maxY; y++ ) {
         for ( int x = 0; x <= currentWorksheet.maxX; x++ ) {
            Cell cell = get( x, y );
            if ( cell != null ) {
               for ( int i = 0; i < workSheetProperties.length; i++ ) {
                  if ( cell.getProperty( workSheetProperties[ i ] ) == null ) {
                     cell.setProperty( workSheetProperties[ i ], workSheetValues[ i ] );
                  }
               }
            }
         }
      }
   }




   /**
    * Attribute values are written unquoted exactly as stored. Callers write beginHTML, then one or
    * more createHTML calls, then endHTML.
    */
   public void beginHTML( PrintWriter out ) {
      out.print( "<html><head></head>\n" +
            "<body" );
      String property = "BGCOLOR";
      String value = getDocumentProperty( property );
      if ( value != null ) {
         out.print( " " + property + "=" + value );
      }
      out.println( ">" );

      property = "FONT.FACE";
      String fontFace = getDocumentProperty( property );
      property = "FONT.SIZE";
      String fontSize = getDocumentProperty( property );
      if ( fontFace != null || fontSize != null ) {
         out.print( "<font" );
         if ( fontFace != null ) {
            out.print( " face = " + fontFace );
         }
         if ( fontSize != null ) {
            out.print( " size = " + fontSize );
         }
         out.println( ">" );
      }
   }

   public void endHTML( PrintWriter out ) {
      out.println( "</body></html>" );
   }

   public void createHTML( PrintWriter out ) {
      // Unlike the PDF, CSV and token renderers, this starts at the stored min bounds, so negative
      // coordinates are included.
      createHTML( out, currentWorksheet.minX, currentWorksheet.minY,
            currentWorksheet.maxX, currentWorksheet.maxY );

   }

   /** Writes a HTML of the given range. */
   public void createHTML( PrintWriter out, int x1, int y1, int x2, int y2 ) {
      // The range and sheet name go into an HTML comment ahead of the table, so each table in the
      // output can be traced to its source range.
      out.println(
            "<!-- \n" +
                  "createHTML ( "+x1+", "+y1+", "+x2+", "+y2+" ) \n"+
                  "worksheet.name = \""+currentWorksheet.name+"\" \n"+
                  "-->"
      );
      out.print( "<table summary=\"no info\" " );
      String property = "BORDER";
      String value = getWorksheetProperty( property );
      if ( value != null ) {
         out.print( " " + property + "=" + value );
      }

      property = "CELLSPACING";
      value = getWorksheetProperty( property );
      if ( value != null ) {
         out.print( " " + property + "=" + value );
      }
      else {
         out.print( " CELLSPACING=0" );
      }

      property = "BGCOLOR";
      value = getWorksheetProperty( property );
      if ( value != null ) {
         out.print( " " + property + "=" + value );
      }
      out.println( ">" );

      // A hidden row is skipped entirely, with no tr element, and a hidden column emits no td, so
      // the HTML table simply has fewer rows and columns.
      for ( int y = y1; y <= y2; y++ ) {
         if ( currentWorksheet.hidden.get( "R:" + y ) != null ) {
            continue;
         }
         out.println( "<tr>" );
         for ( int x = x1; x <= x2; x++ ) {
            if ( currentWorksheet.hidden.get( "C:" + x ) != null ) {
               continue;
            }
            out.print( "<td" );

            Cell cell = get( x, y );
            // computeProperties runs before any property read for this cell, so whatever it
            // derives is visible to the getCellProperty lookups below.
            if ( cell != null ) {
               cell.computeProperties();
            }

            property = "BGCOLOR";
            value = getCellProperty( x, y, property );
            if ( value != null ) {
               out.print( " " + property + "=" + value );
            }
            property = "ALIGN";
            value = getCellProperty( x, y, property );
            if ( value != null ) {
               out.print( " " + property + "=" + value );
            }
            property = "VALIGN";
            value = getCellProperty( x, y, property );
            if ( value != null ) {
               out.print( " " + property + "=" + value );
            }
            else {
               // Without an explicit VALIGN the cell is top-aligned instead of using the browser
               // default.
               out.print( " VALIGN=TOP" );
            }

            // xNew lets the loop skip the columns covered by a colspan.
            int xNew = x;
            // Example: a cell at x = 2 with colSpan 3 sets xNew to 4, and the x = xNew at the end
            // of the loop makes the next td start at column 5.
            int colSpan = getColSpan( x, y );
            if ( colSpan > 1 ) {
               out.print( " colspan=" + colSpan );
               xNew = x + colSpan - 1;
            }

            int rowSpan = getRowSpan( x, y );
            if ( rowSpan > 1 ) {
               out.print( " rowspan=" + rowSpan );
            }

            out.print( ">" );

            property = "FONT.FACE";
            String fontFace = getCellProperty( x, y, property );
            property = "FONT.SIZE";
            String fontSize = getCellProperty( x, y, property );
            property = "FONT.COLOR";
            String fontColor = getCellProperty( x, y, property );
            property = "FONT.STYLE";
            String fontStyle = getCellProperty( x, y, property );
            String text = getFormatted( x, y );
            // A blank cell becomes a non-breaking space so the cell still renders. Text starting
            // with '-' turns red only when no FONT.COLOR applies.
            if ( text.trim().length() == 0 ) {
               text = "&nbsp;";
            }
            else if ( ( text.charAt( 0 ) == '-' ) && ( fontColor == null ) ) {
               fontColor = "#FF0000";
            }

            // einfuegen von fuehrenden und folgenden Blanks
            if ( text != null ) {
               // Each stripped space or tab is replaced by one &nbsp;, so "  5 " becomes
               // "&nbsp;&nbsp;5&nbsp;" and the padding survives HTML whitespace collapsing.
               String original = text;
               text = StringUtils.trimLeft( text, " \t" );
               int diff = original.length() - text.length();
               if ( diff > 0 ) {
                  text = StringUtils.repeat( "&nbsp;", diff ) + text;
               }

               original = text;
               text = StringUtils.trimRight( text, " \t" );
               diff = original.length() - text.length();
               if ( diff > 0 ) {
                  text += StringUtils.repeat( "&nbsp;", diff );
               }
            }

            // Dauer
            property = "DURATION_FORMAT";
            // An unknown style name makes forName throw ClassNotFoundException, which is
            // swallowed, leaving DurationDisplayStyle.DEFAULT.
            value = getCellProperty( x, y, property );
            if ( value != null ) {
               DurationDisplayStyle durationDisplayStyle = DurationDisplayStyle.DEFAULT;
               try {
                  durationDisplayStyle = DurationDisplayStyle.forName( value );
               }
               catch ( ClassNotFoundException e ) {
               }
               // The formatted text is passed after the &nbsp; padding has been applied.
               text = StringUtils.formatDuration( text, 2, durationDisplayStyle );
            }

            boolean withFont = false;
            // The font tag opens when any of the four font properties is set, and the same four
            // tests close it below. BOLDITALIC matches none of the style tests, so it emits no
            // style tag.
            if ( fontFace != null || fontSize != null || fontColor != null || fontStyle != null ) {
               withFont = true;
               out.print( "<font" );
               if ( fontFace != null ) {
                  out.print( " face=" + fontFace );
               }
               if ( fontSize != null ) {
                  out.print( " size=" + fontSize );
               }
               if ( fontColor != null ) {
                  out.print( " color=" + fontColor );
               }
               out.print( ">" );
               // Opening and closing use identical comparisons, so each strong, em or u tag is
               // always paired; the tags sit inside the font element.
               if ( fontStyle != null ) {
                  if ( fontStyle.toUpperCase().equals( "BOLD" ) ) {
                     out.print( " <strong>" );
                  }
                  if ( fontStyle.toUpperCase().equals( "ITALIC" ) ) {
                     out.print( " <em>" );
                  }
                  if ( fontStyle.toUpperCase().equals( "UNDERLINE" ) ) {
                     out.print( " <u>" );
                  }
               }
            }

            out.print( text );

            if ( withFont ) {
               if ( fontStyle != null ) {
                  if ( fontStyle.toUpperCase().equals( "BOLD" ) ) {
                     out.print( " </strong>" );
                  }
                  if ( fontStyle.toUpperCase().equals( "ITALIC" ) ) {
                     out.print( " </em>" );
                  }
                  if ( fontStyle.toUpperCase().equals( "UNDERLINE" ) ) {
                     out.print( " </u>" );
                  }
               }
               out.print( "</font>" );
            }
            out.println( "</td>" );

            // Moving x to the last spanned column keeps the row from emitting cells for positions
            // the colspan already covers.
            x = xNew;
         }
         out.println( "</tr>" );
      }
      out.println( "</table>" );
   }

   /** Clears all cells of the current worksheet. */
   public void clear() {
      // Only cells and bounds are reset. Worksheet properties, defaults and hidden markers stay,
      // so re-filled data is styled the same way.
      currentWorksheet.data.clear();
      currentWorksheet.minX = 0;
      currentWorksheet.maxX = 0;
      currentWorksheet.minY = 0;
      currentWorksheet.maxY = 0;
   }

   public void addToRTF_PDF( com.lowagie.text.Document document, int fontsize, boolean setHeader ) {
      try {
         // One iText column per sheet column from 0 to maxX. Cells at negative coordinates are not
         // rendered.
         Table table = new Table( getMaxX() + 1 );
         table.setAlignment( Table.ALIGN_LEFT );
         table.setBackgroundColor( Color.white );
         table.setCellsFitPage( true );

         // Border defaults to 1 when BORDER is unset. A BORDER of 0 also strips the borders of the
         // placeholder and of every built cell below.
         int border = 1;
         if ( getWorksheetProperty( "BORDER" ) != null ) {
            border = Value.toInt( getWorksheetProperty( "BORDER" ) );
            table.setBorderWidth( border );
            if ( border == 0 ) {
               table.setBorder( 0 );
            }
         }

         // This one placeholder object is added at every missing position and for blank, unstyled
         // cells, so all empty positions share it.
         com.lowagie.text.Cell empty = new com.lowagie.text.Cell( "\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd  " );
         if ( border == 0 ) {
            empty.setBorder( 0 );
         }

         Font standard = FontFactory.getFont( com.lowagie.text.FontFactory.HELVETICA, BaseFont.CP1252, true, fontsize );

         // Column widths come from calculateWidths and are also handed to formatWidth as wrap
         // limits.
         double pageWidth = document.getPageSize().getWidth();
         int[] widths = calculateWidths( pageWidth, standard, fontsize );

         // table width
         double sumWidth = 0.0;
         for ( int i = 0; i < widths.length; i++ ) {
            sumWidth += widths[ i ];
         }

         // The summed widths are divided by 100 and compared to the page width, capped at 90
         // percent. Widths summing to 30000 on a 595-point page give 300 / 595 * 100, about 50.4
         // percent.
         sumWidth /= 100.0;
         float widthPercent = (float) ( sumWidth / pageWidth * 100.0 );

         if ( widthPercent > 90 ) {
            widthPercent = 90;
         }
         table.setWidth( widthPercent );

         // x is advanced past spans inside the loop body, so each row adds exactly as many logical
         // positions as it has columns.
         for ( int y = 0; y <= getMaxY(); y++ ) {
            for ( int x = 0; x <= getMaxX(); x++ ) {
               try {
                  Cell c = get( x, y );
                  if ( c == null ) {
                     table.addCell( empty );
                  }
                  else {
                     c.computeProperties();
                     String content = getFormatted( x, y );
                     content = StringUtils.change( "<br>", "\n", content );
                     content = StringUtils.change( "&nbsp;", " ", content );
                     // Blank content still keeps its background and span, so a coloured or merged
                     // empty area is drawn rather than collapsed.
                     if ( ( content == null ) || ( content.trim().length() == 0 ) ) {
                        String bgColor = c.getProperty( "BGCOLOR" );
                        String colSpan = c.getProperty( "COLSPAN" );
                        int colspan = 1;
                        if ( colSpan != null ) {
                           colspan = Value.toInt( colSpan );
                        }
                        if ( colspan < 1 ) {
                           colspan = 1;
                        }
                        String rowSpan = c.getProperty( "ROWSPAN" );
                        int rowspan = 1;
                        if ( rowSpan != null ) {
                           rowspan = Value.toInt( rowSpan );
                        }
                        if ( rowspan < 1 ) {
                           rowspan = 1;
                        }

                        // A blank cell with no background and no span reuses the placeholder.
                        // Otherwise a styled cell is built, with a background only when BGCOLOR
                        // is present.
                        if ( ( bgColor == null ) && ( colspan <= 1 ) ) {
                           table.addCell( empty );
                        }
                        else {
                           com.lowagie.text.Cell cell = new com.lowagie.text.Cell( "\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd  " );
                           if ( border == 0 ) {
                              cell.setBorder( 0 );
                           }
                           if ( bgColor != null ) {
                              cell.setBackgroundColor( parseColor( bgColor ) );
                           }
                           cell.setColspan( colspan );
                           cell.setRowspan( rowspan );
                           table.addCell( cell );
                           // Skips the columns this span covers, so the row does not receive extra
                           // cells for them.
                           x += colspan - 1;
                        }
                     }
                     else {
                        String hAlign = c.getProperty( "ALIGN" );
                        String vAlign = c.getProperty( "VALIGN" );
                        String bgColor = c.getProperty( "BGCOLOR" );
                        String colSpan = c.getProperty( "COLSPAN" );
                        String rowSpan = c.getProperty( "ROWSPAN" );
                        String fontStyle = c.getProperty( "FONT.STYLE" );
                        String fontColor = c.getProperty( "FONT.COLOR" );
                        String fontSize = c.getProperty( "FONT.SIZE" );

                        // Duration Format
                        String property = "DURATION_FORMAT";
                        String value = c.getProperty( property );
                        if ( value != null ) {
                           DurationDisplayStyle durationDisplayStyle = DurationDisplayStyle.DEFAULT;
                           try {
                              durationDisplayStyle = DurationDisplayStyle.forName( value );
                           }
                           catch ( ClassNotFoundException e ) {
                           }
                           content = StringUtils.formatDuration( content, 2, durationDisplayStyle );
                        }
                        // Any text starting with '-' turns red, overriding FONT.COLOR. This also
                        // triggers getFont, which is why calculateWidths makes the same choice.
                        if ( content.startsWith( "-" ) ) {
                           fontColor = "FF0000";
                        }
                        Font font = standard;
                        if ( ( fontColor != null ) || ( fontSize != null ) || ( fontStyle != null ) ) {
                           font = getFont( fontColor, fontSize, fontStyle, fontsize );
                        }

                        int colspan = 1;
                        if ( colSpan != null ) {
                           // Unlike ROWSPAN, a COLSPAN here goes through Integer, so non-numeric
                           // text throws NumberFormatException out of the method, since only
                           // BadElementException is caught.
                           colspan = new Integer( colSpan ).intValue();
                        }
                        if ( colspan < 1 ) {
                           colspan = 1;
                        }

                        int rowspan = 1;
                        if ( rowSpan != null ) {
                           rowspan = Value.toInt( rowSpan );
                        }
                        if ( rowspan < 1 ) {
                           rowspan = 1;
                        }

                        // The wrap limit for a spanned cell is the sum of its columns' widths. A
                        // span reaching past maxX throws ArrayIndexOutOfBoundsException.
                        int maxWidth = 0;
                        for ( int i = 0; i < colspan; i++ ) {
                           maxWidth += widths[ x + i ];
                        }
                        // formatWidth inserts line breaks so no line exceeds the computed column
                        // width for this font.
                        com.lowagie.text.Cell cell = new com.lowagie.text.Cell( new Phrase( formatWidth( content, maxWidth, font ), font ) );
                        cell.setColspan( colspan );
                        cell.setRowspan( rowspan );

                        if ( border == 0 ) {
                           cell.setBorder( 0 );
                        }
                        if ( hAlign != null ) {
                           int align = com.lowagie.text.Cell.ALIGN_LEFT;
                           // RIGHT and CENTER change the alignment; any other value stays left.
                           if ( hAlign.toUpperCase().equals( "RIGHT" ) ) {
                              align = com.lowagie.text.Cell.ALIGN_RIGHT;
                           }
                           else if ( hAlign.toUpperCase().equals( "CENTER" ) ) {
                              align = com.lowagie.text.Cell.ALIGN_CENTER;
                           }
                           cell.setHorizontalAlignment( align );
                        }

                        if ( bgColor != null ) {
                           cell.setBackgroundColor( parseColor( bgColor ) );
                        }
                        // With setHeader, every cell of row 0 is flagged as a header, and
                        // endHeaders after that row closes the header section of the table.
                        if ( setHeader && ( y == 0 ) ) {
                           cell.setHeader( true );
                        }
                        // setMaxLines(1) is applied after formatWidth may already have inserted
                        // line breaks into the phrase.
                        cell.setMaxLines( 1 );
                        table.addCell( cell );
                        x += colspan - 1;
                     }
                  }
               }
               catch ( BadElementException badEx ) {
               }
            }
            if ( setHeader && ( y == 0 ) ) {
               table.endHeaders();
            }
         }
         try {
            // Widths are applied after all cells are added. If iText rejects the array with a
            // DocumentException, the table keeps its own widths.
            table.setWidths( widths );
         }
         catch ( DocumentException badEx ) {
         }
         table.complete();
         try {
            // The paragraph uses a leading of 9 and wraps the completed table, which is then added
            // to the document as one element.
            Paragraph paragraph = new Paragraph( 9 );
            paragraph.add( table );
            document.add( paragraph );
         }
         catch ( DocumentException badEx ) {
         }
      }
      catch ( BadElementException badEx ) {
      }
   }

   public Address home() {
      // Row and column 0 of the current sheet; selectRow and selectColumn offset from here.
      return new Address( getCurrentWorksheet(), 0, 0, false );
   }

   public Selection selectRow( int row ) {
      // Spans from column 0 to maxX of the given row, which covers the whole used width of the
      // sheet.
      Address pos1 = home().down( row );
      return new Selection( new SpreadSheetRange( pos1, pos1.right( getMaxX() ) ) );
   }

   public Selection selectColumn( int column ) {
      // Spans from row 0 to maxY of the given column.
      Address pos1 = home().right( column );
      return new Selection( new SpreadSheetRange( pos1, pos1.down( getMaxY() ) ) );
   }

   public void iText( Document document ) {
      try {
         // Errors are printed to standard error and not rethrown, so the caller cannot tell
         // whether the table was added.
         document.add( createTable( document ) );
      }
      catch ( DocumentException ex ) {
         ex.printStackTrace();
      }
      catch ( MalformedURLException ex ) {
         ex.printStackTrace();
      }
      catch ( IOException ex ) {
         ex.printStackTrace();
      }
   }

   /**
    * Cells are joined with the given separator. The separator character inside
    * text is swapped for a replacement, "," or ";" if the separator is ",". Colons and newlines
    * become spaces, so a time like 12:30 is written as "12 30".
    */
   protected void createCSV( PrintWriter out, char separator ) {
      char replacement = ',';
      if ( separator == ',' ) {
         replacement = ';';
      }
      // Missing cells produce empty fields, and every row gets maxX separators, with none after
      // the last column. With separator ',', a cell "a,b" followed by "12:30" produces "a;b,12
      // 30".
      for ( int y = 0; y <= getMaxY(); y++ ) {
         for ( int x = 0; x <= getMaxX(); x++ ) {
            String text = null;
            Cell c = get( x, y );
            if ( c != null ) {
               text = c.getString();
            }
            if ( text == null ) {
               text = "";
            }
            text = StringUtils.change( "&nbsp;", " ", text );
            // Colon replacement happens before separator replacement. When the separator is ':',
            // the separator step finds no colons left and leaves the text unchanged.
            text = text.replace( ':', ' ' ).replace( separator, replacement ).replace( '\n', ' ' );
            out.print( text );
            if ( x < getMaxX() ) {
               out.print( separator );
            }
         }
         out.println( "" );
      }
   }

   protected void createCSV2( PrintWriter out, char separator ) throws BaseException {
      // The Document token and a Table token with maxX+1 columns are written first, then one
      // writeCell per position, row by row, before autoClose finishes the document.
      CsvWriter writer = new CsvWriter( out );
      ValueTokenAdapter valueTokenAdapter = new ValueTokenAdapter();
      new Value( Value.STRING );
      ValueFormat nullFormat = new TemplateBasedValueFormat();
      writer.write( new com.cyteto.v20.format.token.Document() );
      writer.write( new com.cyteto.v20.format.token.Table( getMaxX() + 1 ) );
      for ( int y = 0; y <= getMaxY(); y++ ) {
         for ( int x = 0; x <= getMaxX(); x++ ) {
            Cell c = get( x, y );
            String text = null;
            if ( c != null ) {
               text = c.getString();

               // Duration Format
               String durationFormat = getCellProperty( x, y, "DURATION_FORMAT" );
               // Read through getCellProperty, so a worksheet default DURATION_FORMAT applies here
               // too, and it is applied to the raw string, not to translated text.
               if ( durationFormat != null ) {
                  DurationDisplayStyle durationDisplayStyle = DurationDisplayStyle.DEFAULT;
                  try {
                     durationDisplayStyle = DurationDisplayStyle.forName( durationFormat );
                  }
                  catch ( ClassNotFoundException e ) {
                  }
                  text = StringUtils.formatDuration(
                        text,
                        2,
                        durationDisplayStyle
                  );
               }
            }
            if ( text == null ) {
               text = "";
            }

            // Every position becomes a string Value with the empty TemplateBasedValueFormat, so
            // numeric, date and type-specific formatting is not applied in this CSV path.
            valueTokenAdapter.writeCell(
                  new Value( text ),
                  nullFormat,
                  writer,
                  translator );
         }
      }
      writer.autoClose( writer.getDocument() );
   }

   public void format( Application application, Writer writer ) throws BaseException {

      // An empty spreadsheet writes nothing at all, not even an empty table token.
      if ( isEmpty() ) {
         return;
      }

      // The URL base passed to the adapter comes from the application, so link and resource cells
      // resolve relative to it.
      String urlBase = FileUtils.getUrlBase( application );
      ValueTokenAdapter valueTokenAdapter = new ValueTokenAdapter( urlBase );
      Value emptyValue = new Value( Value.STRING );
      ValueFormat nullFormat = new TemplateBasedValueFormat();
      // The formatters are created per call from the pattern fields and reused for every cell of
      // this table.
      DateFormat dateFormatter = new SimpleDateFormat( this.dateFormat );
      DateFormat dateTimeFormatter = new SimpleDateFormat( dateTimeFormat );
      DateFormat timeFormatter = new SimpleDateFormat( timeFormat );
      com.cyteto.v20.format.token.Table table = new com.cyteto.v20.format.token.Table( getMaxX() + 1 );
      table.setWidthPercent( 90.0f );
      // Any BORDER above 0 gives the table border 2, spacing 0 and padding 2, and every cell gets
      // border 1. A BORDER that is missing or 0 leaves all cell borders at 0.
      int border = 0;
      String property = getWorksheetProperty( "BORDER" );
      if ( property != null ) {
         if ( Value.toInt( property ) > 0 ) {
            table.setBorder( 2 );
            table.setCellspacing( 0 );
            table.setCellpadding( 2 );
            border = 1;
         }
      }
      writer.write( table );
      for ( int y = 0; y <= getMaxY(); y++ ) {
         for ( int x = 0; x <= getMaxX(); x++ ) {
            Cell c = get( x, y );
            Value value = null;
            if ( c != null ) {
               value = c.getValue();
            }
            if ( value == null ) {
               value = emptyValue;
            }

            // apply pre-cell properties
            com.cyteto.v20.format.token.Cell cellProperties = new com.cyteto.v20.format.token.Cell();
            cellProperties.setBorder( border );
            property = getCellProperty( x, y, "FONT.COLOR" );
            // FONT.COLOR goes through Value.parseHex, and the result is used as packed RGB in
            // Color(int), so a value such as "FF0000" yields red. Without it, text starting with
            // '-' turns red.
            if ( property != null ) {
               cellProperties.setForegroundColor( new Color( (int) Value.parseHex( property ) ) );
            }
            else {
               // The red default tests the Value's string form, so it applies to negative numbers
               // and to any text starting with a minus sign.
               String text = ( "" + value ).trim();
               if ( text.startsWith( "-" ) ) {
                  cellProperties.setForegroundColor( Color.red );
               }
            }
            property = getCellProperty( x, y, "FONT.STYLE" );
            if ( property != null ) {
               property = property.toLowerCase();
               // Each setter is called once with a match result; "bolditalic" sets both bold and
               // italic.
               cellProperties.setBold( property.equals( "bold" ) || property.equals( "bolditalic" ) );
               cellProperties.setItalic( property.equals( "italic" ) || property.equals( "bolditalic" ) );
               cellProperties.setUnderline( property.equals( "underline" ) );
            }
            property = getCellProperty( x, y, "BGCOLOR" );
            if ( property != null ) {
               cellProperties.setBackgroundColor( new Color( (int) Value.parseHex( property ) ) );
            }
            property = getCellProperty( x, y, "ALIGN" );
            if ( property != null ) {
               // Only "left", "center" and "right" are recognised, in any case; other values leave
               // the alignment as the Cell token sets it.
               if ( property.toLowerCase().equals( "right" ) ) {
                  cellProperties.setAlign( (byte) 3 );
               }
               else if ( property.toLowerCase().equals( "center" ) ) {
                  cellProperties.setAlign( (byte) 2 );
               }
               else if ( property.toLowerCase().equals( "left" ) ) {
                  cellProperties.setAlign( (byte) 1 );
               }
            }
            property = getCellProperty( x, y, "VALIGN" );
            if ( property != null ) {
               // VALIGN writes through setVAlign, so it leaves the horizontal alignment of ALIGN
               // in place.
               if ( property.toLowerCase().equals( "top" ) ) {
                  cellProperties.setVAlign( (byte) 1 );
               }
               else if ( property.toLowerCase().equals( "middle" ) ) {
                  cellProperties.setVAlign( (byte) 2 );
               }
               else if ( property.toLowerCase().equals( "bottom" ) ) {
                  cellProperties.setVAlign( (byte) 3 );
               }
            }
            // Spans of 0 for missing cells and 1 for unspanned cells leave the token's own span
            // untouched.
            int colSpan = getColSpan( x, y );
            if ( colSpan > 1 ) {
               cellProperties.setColSpan( colSpan );
            }
            int rowSpan = getRowSpan( x, y );
            if ( rowSpan > 1 ) {
               cellProperties.setRowSpan( rowSpan );
            }

            // check duration format
            String durationFormatProperty = getCellProperty( x, y, "DURATION_FORMAT" );

            // After this, value holds the formatted duration as a new Value built from a String.
            // The date-format selection further down checks this replacement, while the
            // number-format choice still uses the cell's type.
            if ( durationFormatProperty != null ) {
               DurationDisplayStyle durationDisplayStyle = DurationDisplayStyle.DEFAULT;
               try {
                  durationDisplayStyle = DurationDisplayStyle.forName( durationFormatProperty );
               }
               catch ( ClassNotFoundException e ) {
               }
               value = new Value(
                     StringUtils.formatDuration(
                           value.stringValue(),
                           2,
                           durationDisplayStyle
                     ) );
            }

            NumberFormat numberFormat = null;
            if ( c != null ) {

               // create number format, if necessary

               // lookup precision to use from cell properties or value type
               int precision = -1;

               // An explicit PRECISION wins. Otherwise INTEGER cells get 0 and FLOAT cells get 2,
               // while other types keep -1, meaning no number format is passed.
               String precisionProperty = getCellProperty( x, y, "PRECISION" );
               if ( precisionProperty != null ) {
                  precision = Value.toInt( precisionProperty );
               }
               else {
                  if ( c.getType() == Value.INTEGER ) {
                     precision = 0;
                  }
                  else if ( c.getType() == Value.FLOAT ) {
                     precision = 2;
                  }
               }

               if ( precision != -1 ) {

                  // Looked up by the autoboxed precision, so one DecimalFormat per precision is
                  // shared across cells and calls.
                  numberFormat = (NumberFormat) numberFormats.get( precision );
                  if ( numberFormat == null ) {
                     // Precision 2 builds "#,##0.00", so 1234.5 becomes "1,234.50" with English
                     // symbols or "1.234,50" with German ones. Precision 0 builds "#,##0.", ending
                     // in the separator.
                     numberFormat = new DecimalFormat(
                           "#,##0." + StringUtils.repeat( "0", precision ),
                           DecimalFormatSymbols.getInstance( application.getLocale() )
                     );
                     numberFormats.put( precision, numberFormat );
                  }
               }
            }

            // apply value format
            ValueFormat format = c != null ? c.getFormat() : null;
            // Cells without their own ValueFormat, and missing cells, use the empty
            // TemplateBasedValueFormat.
            if ( format == null ) {
               format = nullFormat;
            }

            // apply date format
            DateFormat dateFormat = null;
            // value is never null here because missing cells got emptyValue. DATE maps to the date
            // pattern, DATETIME to date and time, and TIME to the time-only pattern.
            if ( value != null ) {
               if ( value.getType() == Value.DATE ) {
                  dateFormat = dateFormatter;
               }
               else if ( value.getType() == Value.DATETIME ) {
                  dateFormat = dateTimeFormatter;
               }
               if ( value.getType() == Value.TIME ) {
                  dateFormat = timeFormatter;
               }
            }

            valueTokenAdapter.writeCell(
                  value,
                  format,
                  writer,
                  cellProperties,
                  numberFormat,
                  dateFormat,
                  translator );
         }
      }
      writer.close( table );
   }

   protected Table createTable( Document document ) throws DocumentException, MalformedURLException, IOException {
      // Border defaults to 1 and padding, spacing and header lines to 0 when the worksheet
      // properties are unset; each set value goes through Value.toInt.
      int border = 1;
      if ( getWorksheetProperty( "BORDER" ) != null ) {
         border = Value.toInt( getWorksheetProperty( "BORDER" ) );
      }
      int cellpadding = 0;
      if ( getWorksheetProperty( "CELLPADDING" ) != null ) {
         cellpadding = Value.toInt( getWorksheetProperty( "CELLPADDING" ) );
      }
      // An empty paragraph is added before the table; newPage adds the same after each page break.
      document.add( new Paragraph( "" ) );
      int cellspacing = 0;
      if ( getWorksheetProperty( "CELLSPACING" ) != null ) {
         cellspacing = Value.toInt( getWorksheetProperty( "CELLSPACING" ) );
      }
      // The standard font is 8-point Helvetica. addToTable and newPage also use 8 as the base size
      // for styled cells.
      Font standard = FontFactory.getFont( FontFactory.HELVETICA, 8 );
      int headerLines = 0;
      if ( getWorksheetProperty( "HEADERLINES" ) != null ) {
         headerLines = Value.toInt( getWorksheetProperty( "HEADERLINES" ) );
      }
      // newPage builds the first table and fills rows 0 to headerLines-1 as header cells, which is
      // why the body loop below starts at headerLines.
      Table table = newPage( document, null, border, standard, headerLines );
      table.setPadding( cellpadding );
      table.setSpacing( cellspacing );
      int cellWidth = (int) ( document.getPageSize().getWidth() / ( getMaxX() + 1 ) );
      Locale locale = Locale.getDefault();
      HyphenationAuto hyphenation = new HyphenationAuto( locale.getLanguage(), locale.getCountry(), 2, 2 );
      float[] array = new float[ getMaxX() + 1 ];
      // Each column's relative width is the largest WIDTH property found in it, and columns
      // without any get 1. A column with WIDTH 3 next to unset columns is three times as wide.
      // Non-numeric WIDTH throws NumberFormatException.
      for ( int x = 0; x <= getMaxX(); x++ ) {
         array[ x ] = 0;
         for ( int y = 0; y <= getMaxY(); y++ ) {
            Cell c = get( x, y );
            if ( c != null ) {
               String width = c.getProperty( "WIDTH" );
               if ( width != null ) {
                  float w = Float.parseFloat( width );
                  if ( w > array[ x ] ) {
                     array[ x ] = w;
                  }
               }
            }
         }
         if ( array[ x ] == 0 ) {
            array[ x ] = 1;
         }
      }
      table.setWidths( array );
      com.lowagie.text.Cell empty = new com.lowagie.text.Cell();
      if ( border == 0 ) {
         empty.setBorder( 0 );
      }
      // Header rows below headerLines were already added by newPage, so this loop covers only the
      // body rows.
      for ( int y = headerLines; y <= getMaxY(); y++ ) {
         for ( int x = 0; x <= getMaxX(); x++ ) {
            Cell c = get( x, y );
            // A position covered by another cell's span adds nothing, since the spanning cell
            // already occupies it; only uncovered positions add a cell or the placeholder.
            Cell span = getOrigin( x, y );
            if ( span == null ) {
               if ( c == null ) {
                  table.addCell( empty );
               }
               else {
                  // Any non-null PAGEBREAK flushes the current table to the document, starts a new
                  // page and begins a fresh table with the header rows repeated. This cell then
                  // goes into the new table.
                  if ( c.getProperty( "PAGEBREAK" ) != null ) {
                     table = newPage( document, table, border, standard, headerLines );
                  }
                  addToTable( translator, document, table, c, border, standard, false );
               }
            }
         }
         // Row 0 is the header only when headerLines is 0; otherwise newPage ends the headers.
         if ( y == 0 ) {
            table.endHeaders();
         }
      }
      // The last table is completed but not added here; iText adds it to the document, while
      // earlier tables were added by newPage.
      table.complete();
      return table;
   }

   private int getWidth( Font font, String content, String tokenMarks ) {
      // Splits on tokenMarks and returns the width of the widest piece: with "\n" that is the
      // widest line, with "\n\t " the widest word. Empty content returns 0.
      StringTokenizer tokens = new StringTokenizer( content, tokenMarks, false );
      int maxWidth = 0;
      BaseFont baseFont = font.getBaseFont();
      while ( tokens.hasMoreTokens() ) {
         String token = tokens.nextToken();
         int localWidth = 0;
         if ( baseFont != null ) {
            localWidth = baseFont.getWidth( token );
         }
         else {
            // Without a BaseFont the width is estimated from the character count. Six characters
            // at size 12 give 6 * 12 * 10 / 12 = 60.
            localWidth = (int) ( ( token.length() * font.getSize() ) * 10.0 / 12.0 );
         }
         if ( maxWidth < localWidth ) {
            maxWidth = localWidth;
         }
      }
      return maxWidth;
   }

   private int[] calculateWidths( double width, Font standard, int fontsize ) {

      // calculate max widths
      int[] maxWidths = new int[ getMaxX() + 1 ];
      // The first pass records the widest line per column, measured with the font each cell would
      // be drawn in, including the red-minus and styled-font choices addToRTF_PDF makes.
      for ( int x = 0; x <= getMaxX(); x++ ) {
         for ( int y = 0; y <= getMaxY(); y++ ) {
            Cell c = get( x, y );
            if ( c != null ) {
               if ( c.getString() != null ) {
                  String data = c.getString();
                  String fontStyle = c.getProperty( "FONT.STYLE" );
                  String fontColor = c.getProperty( "FONT.COLOR" );
                  String fontSize = c.getProperty( "FONT.SIZE" );
                  if ( data.startsWith( "-" ) ) {
                     fontColor = "FF0000";
                  }
                  Font font = standard;
                  if ( ( fontColor != null ) || ( fontSize != null ) || ( fontStyle != null ) ) {
                     font = getFont( fontColor, fontSize, fontStyle, fontsize );
                  }
                  int localWidth = getWidth( font, data, "\n" );
                  if ( maxWidths[ x ] < localWidth ) {
                     maxWidths[ x ] = localWidth;
                  }
               }
            }
         }
      }
      int maxWidth = 0;
      for ( int i = 0; i < maxWidths.length; i++ ) {
         maxWidth += maxWidths[ i ];
      }

      // The second pass measures the widest single word per column, splitting on spaces and tabs
      // as well as newlines.
      int[] minWidths = new int[ getMaxX() + 1 ];
      for ( int x = 0; x <= getMaxX(); x++ ) {
         for ( int y = 0; y <= getMaxY(); y++ ) {
            Cell c = get( x, y );
            if ( c != null ) {
               if ( c.getString() != null ) {
                  String data = c.getString();
                  String fontStyle = c.getProperty( "FONT.STYLE" );
                  String fontColor = c.getProperty( "FONT.COLOR" );
                  String fontSize = c.getProperty( "FONT.SIZE" );
                  if ( data.startsWith( "-" ) ) {
                     fontColor = "FF0000";
                  }
                  Font font = standard;
                  if ( ( fontColor != null ) || ( fontSize != null ) || ( fontStyle != null ) ) {
                     font = getFont( fontColor, fontSize, fontStyle, fontsize );
                  }
                  int localWidth = getWidth( font, data, "\n\t " );
                  if ( minWidths[ x ] < localWidth ) {
                     minWidths[ x ] = localWidth;
                  }
               }
            }
         }
      }
      int minWidth = 0;
      for ( int i = 0; i < minWidths.length; i++ ) {
         minWidth += minWidths[ i ];
      }

      // Both outcomes return the widest-word widths, so each column is as wide as its longest
      // unbreakable word.
      if ( minWidth <= width ) {
         return minWidths;
      }
      else {
         return minWidths;
      }
   }

   private String formatWidth( String text, int width, Font font ) {
      // Text whose widest line already fits is returned unchanged; only too-wide text is rebuilt
      // word by word.
      int localWidth = getWidth( font, text, "\n" );
      if ( localWidth <= width ) {
         return text;
      }
      // element collects the current word, line the current output line, and data the finished
      // lines joined by "\n".
      StringBuffer element = new StringBuffer();
      StringBuffer data = new StringBuffer();
      String line = "";
      for ( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         // A word joins the line only while the joined width stays strictly below the limit. A
         // single word wider than the limit still gets a line of its own, unbroken. Spaces and
         // tabs are output as single spaces, and a newline in the input forces a break.
         if ( ( c == ' ' ) || ( c == '\n' ) || ( c == '\t' ) ) {
            if ( !line.equals( "" ) ) {
               if ( getWidth( font, line + " " + element.toString(), "\n" ) < width ) {
                  line += " " + element.toString();
               }
               else {
                  if ( data.length() > 0 ) {
                     data.append( "\n" + line );
                  }
                  else {
                     data.append( line );
                  }
                  line = element.toString();
               }
            }
            else {
               line = element.toString();
            }
            element = new StringBuffer();
            if ( c == '\n' ) {
               if ( data.length() > 0 ) {
                  data.append( "\n" + line );
               }
               else {
                  data.append( line );
               }
               line = "";
            }
         }
         else {
            element.append( c );
         }
      }
      // Handles the last word, which has no trailing separator. With a limit that fits "aa bb" but
      // not "aa bb cc", the text "aa bb cc" becomes "aa bb" then "\ncc".
      if ( !line.equals( "" ) ) {
         if ( getWidth( font, line + " " + element.toString(), "\n" ) < width ) {
            line += " " + element.toString();
         }
         else {
            if ( data.length() > 0 ) {
               data.append( "\n" + line );
            }
            else {
               data.append( line );
            }
            line = element.toString();
         }
      }
      else {
         line = element.toString();
      }
      // Whatever line remains is appended last, so a text without separators comes back as one
      // line.
      if ( !line.equals( "" ) ) {
         if ( data.length() > 0 ) {
            data.append( "\n" + line );
         }
         else {
            data.append( line );
         }
      }
      return data.toString();
   }

   private int addToTable( Translator translator, Document document, Table table, Cell c, int border, Font standard, boolean isHeader )
         throws DocumentException, IOException, MalformedURLException {
      Value value = c.getValue();
      // computeProperties runs before any getProperty call so derived properties are visible.
      // Properties are read from the cell itself, so worksheet defaults apply only after optimize.
      c.computeProperties();
      String content = null;
      boolean isImage = false;
      // When ISIMAGE converts to true, the cell's raw string is handed unformatted to
      // Image.getInstance as the image source instead of being shown as text.
      String string = c.getProperty( "ISIMAGE" );
      if ( string != null ) {
         isImage = Value.toBoolean( string );
      }
      if ( isImage ) {
         content = c.getString();
      }
      else {
         // Text cells are translated and formatted, with <br> turned into newlines and &nbsp; into
         // spaces so HTML-oriented formatting reads correctly in PDF.
         content = c.format( translator );
         content = StringUtils.change( "<br>", "\n", content );
         content = StringUtils.change( "&nbsp;", " ", content );
      }
      if ( content == null ) {
         content = "";
      }
      String hAlign = c.getProperty( "ALIGN" );
      String vAlign = c.getProperty( "VALIGN" );
      String bgColor = c.getProperty( "BGCOLOR" );
      int colSpan = c.getColSpan();
      int rowSpan = c.getRowSpan();
      String fontStyle = c.getProperty( "FONT.STYLE" );
      String fontColor = c.getProperty( "FONT.COLOR" );
      String fontSize = c.getProperty( "FONT.SIZE" );
      String property = "DURATION_FORMAT";
      String propertyValue = c.getProperty( property );
      if ( propertyValue != null ) {
         DurationDisplayStyle durationDisplayStyle = DurationDisplayStyle.DEFAULT;
         try {
            durationDisplayStyle = DurationDisplayStyle.forName( propertyValue );
         }
         catch ( ClassNotFoundException e ) {
         }
         content = StringUtils.formatDuration( content, 2, durationDisplayStyle );
      }
      // Here only INTEGER and FLOAT values turn red when negative, whereas addToRTF_PDF reddens
      // any text starting with '-'.
      if ( value != null ) {
         if ( ( value.getType() == Value.INTEGER ) || ( value.getType() == Value.FLOAT ) ) {
            if ( content.startsWith( "-" ) ) {
               fontColor = "FF0000";
            }
         }
      }
      Font font = standard;
      if ( ( fontColor != null ) || ( fontSize != null ) || ( fontStyle != null ) ) {
         // Styled fonts use 8 as the base size, matching the standard font, so "+1" gives 8.8
         // points.
         font = getFont( fontColor, fontSize, fontStyle, 8 );
      }
      int align = com.lowagie.text.Cell.ALIGN_LEFT;
      if ( hAlign != null ) {
         if ( hAlign.toUpperCase().equals( "RIGHT" ) ) {
            align = com.lowagie.text.Cell.ALIGN_RIGHT;
         }
         else if ( hAlign.toUpperCase().equals( "CENTER" ) ) {
            align = com.lowagie.text.Cell.ALIGN_CENTER;
         }
      }
      com.lowagie.text.Cell cell = null;
      if ( isImage ) {
         // Image.getInstance may throw IOException or MalformedURLException for the given source,
         // and that propagates out of createTable.
         cell = new com.lowagie.text.Cell( Image.getInstance( content ) );
      }
      else {
         cell = new com.lowagie.text.Cell( new Phrase( 8, content, font ) );
      }
      cell.setHorizontalAlignment( align );
      if ( border == 0 ) {
         cell.setBorder( 0 );
      }
      // Spans come from the cell's own getColSpan and getRowSpan rather than from COLSPAN and
      // ROWSPAN properties as in addToRTF_PDF.
      cell.setColspan( colSpan );
      cell.setRowspan( rowSpan );
      if ( bgColor != null ) {
         cell.setBackgroundColor( new Color( (int) Value.parseHex( bgColor ) ) );
      }
      cell.setHeader( isHeader );
      table.addCell( cell );
      // newPage uses the returned span to skip covered columns in header rows; createTable ignores
      // it and relies on getOrigin instead.
      return colSpan;
   }

   private Table newPage( Document document, Table oldTable, int border, Font standard, int headerLines )
         throws DocumentException, IOException, MalformedURLException {
      // With an old table this is a page break: the old table is completed, added, and followed by
      // a new page and an empty paragraph before the fresh table is built.
      if ( oldTable != null ) {
         oldTable.complete();
         document.add( oldTable );
         document.newPage();
         document.add( new Paragraph( "" ) );
      }
      // Each page's table spans the full width with maxX+1 columns, and its header rows are
      // rebuilt from the sheet, so the headers repeat on every page.
      Table table = new Table( getMaxX() + 1 );
      table.setAlignment( Table.ALIGN_LEFT );
      table.setCellsFitPage( true );
      table.setWidth( 100 );
      table.setBorderWidth( border );
      if ( border == 0 ) {
         table.setBorder( 0 );
      }
      com.lowagie.text.Cell empty = new com.lowagie.text.Cell();
      if ( border == 0 ) {
         empty.setBorder( 0 );
      }
      // The placeholder for missing header positions is flagged as a header so it belongs to the
      // header section.
      empty.setHeader( true );
      for ( int y = 0; y < headerLines; y++ ) {
         for ( int x = 0; x <= getMaxX(); x++ ) {
            Cell c = get( x, y );
            int colspan = 1;
            if ( c == null ) {
               table.addCell( empty );
            }
            else {
               colspan = addToTable( translator, document, table, c, border, standard, true );
            }
            // Advances past the columns a header cell spans; missing cells keep colspan 1 and
            // advance one position.
            x += ( colspan - 1 );
         }
      }
      // Headers are closed only when header rows were added; createTable ends them after row 0
      // otherwise.
      if ( headerLines > 0 ) {
         table.endHeaders();
      }
      return table;
   }

   private static String hyphenate( String string, HyphenationAuto hyphenation, Font font, int width ) {
      String result = null;
      // Null or blank input yields "". Otherwise each whitespace-separated word is hyphenated on
      // its own and the words are joined by single spaces.
      if ( ( string == null ) || ( string.trim().length() == 0 ) ) {
         return "";
      }
      // StringTokenizer's default delimiters split on spaces, tabs and newlines, so the original
      // spacing is not kept.
      StringTokenizer tokens = new StringTokenizer( string );
      while ( tokens.hasMoreTokens() ) {
         result = ( ( result == null ) ?
               hyphenateWord( tokens.nextToken(), hyphenation, font, width ) :
               result + " " + hyphenateWord( tokens.nextToken(), hyphenation, font, width ) );
      }
      if ( result == null ) {
         result = "";
      }
      return result;
   }

   private static String hyphenateWord( String string, HyphenationAuto hyphenation, Font font, int width ) {
      String result = null;
      String old = string;
      // Repeatedly asks the hyphenator for the part of the remaining word that fits width at this
      // font and size, then continues with the remainder it reports.
      while ( ( string != null ) && ( string.trim().length() > 0 ) ) {
         String firstPart = hyphenation.getHyphenatedWordPre( string, font.getBaseFont(), font.getSize(), width );
         string = hyphenation.getHyphenatedWordPost();
         // When no part fits, the remainder is appended whole and the loop ends. Pieces are
         // concatenated without any separator of their own.
         if ( ( firstPart == null ) || ( firstPart.trim().length() == 0 ) ) {
            result = ( ( result == null ) ? string : result + string );
            break;
         }
         result = ( ( result == null ) ? firstPart : result + firstPart );
      }
      if ( result == null ) {
         result = "";
      }
      return result;
   }

   /** A single sheet of the spreadsheet with its cells, properties and hidden rows and columns. */
   class Worksheet {
      /**
       * Key under which the sheet is stored in worksheets, and the sheet name recorded in each
       * cell's address by fill.
       */
      String name;
      /**
       * Bounds start at 0, only widen in fill, and are reset to 0 by clear. Every renderer except
       * createHTML loops from 0 to the max values.
       */
      int minX = 0;
      int maxX = 0;
      int minY = 0;
      int maxY = 0;
      /**
       * Cells keyed by "x:y", each owning its own Cell object as placed by fill.
       */
      Hashtable data;
      /**
       * Worksheet settings such as BORDER and CELLSPACING, plus "cell_default:" entries that
       * supply per-cell defaults.
       */
      Hashtable properties;
      /**
       * Presence markers "C:n" for hidden columns and "R:n" for hidden rows; the stored value only
       * repeats the key.
       */
      Hashtable hidden;

      @Override
      public String toString() {
         // Prints the sheet name, bounds and properties, then the Hashtable of cells.
         return "\nWorksheet '" + name + "' "
               + minX + "," + minY + " - " + maxX + "," + maxY
               + ", properties: " + properties
               + "\n"
               + data;
      }
   }

   @Override
   public String toString() {
      // Names the current sheet and then prints every worksheet through Worksheet.toString.
      return "Spreadsheet, current worksheet=" + currentWorksheet.name
            + "\n" + worksheets;
   }

   public Translator getTranslator() {
      // Returns the translator given to the constructor, which every render path shares.
      return translator;
   }
}
