/*
 * Renders a report into a BRD file and later reads that file back as grid data for a GUI5 list
 * view. openWriter must run before any print method, because it creates the BrdWriter that they
 * all use. Each report line starts a new BRD row through printLineStart. printIndex tags the row,
 * and printColumn appends one cell that holds the raw value, its HTML-formatted text and its
 * colours. Page, header and footer hooks write nothing, and multiPage is false. createView opens
 * the first file of the fileset. It derives column names with getColumnNames and takes column
 * types from the first row. It then wires the grid data and the column configuration into a View.
 */
package com.cyteto.v20.report.list;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.writer.view.TextWriter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.json.BrdGridData;
import com.cyteto.v20.gui.gui5.json.RowData;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.brd.BrdCell;
import com.cyteto.v20.report.brd.BrdRow;
import com.cyteto.v20.report.brd.BrdValue;
import com.cyteto.v20.report.brd.BrdWriter;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.definition.IntervalColumn;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.LifetimeUtils;
import com.cyteto.v20.util.SortOrder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the report rows to a BRD file and shows them as grid data in a GUI5 view.
 */
public class ListReport extends Report {

  private static final long serialVersionUID = 1L;

  /**
   * Uses the application's locale and is passed to FormatingReport when each cell is formatted.
   */
  private NumberFormat userNumberFormat;


  /**
   * Passed unchanged to FormatingReport for the HTML formatting of cells.
   */
  private String urlBase;


  /**
   * Null until openWriter runs; every print method dereferences it.
   */
  private BrdWriter brdWriter;


  public ListReport(
      Application application,
      DocumentList data,
      ReportDefinition definition,
      String urlBase )
      throws ParseException {
    super( application, data, definition, OutputFormat.LIST );
    this.urlBase = urlBase;
    userNumberFormat = NumberFormat.getNumberInstance( application.getLocale() );
  }


  @Override
  protected void printText( String text ) throws IOException {
    // Writes into the current cell of the current row, so a row and a cell must already exist. The
    // value has no HTML text.
    brdWriter.currentRow().currentCell().setValue( new BrdValue( new Value( text ), null ) );
  }


  @Override
  protected void printReportHeader() throws IOException {

  }


  @Override
  protected void printReportFooter() throws IOException {

  }


  @Override
  protected void printPageHeader( int page ) throws IOException {

  }


  @Override
  protected void printPageFooter( int page ) throws IOException {

  }


  @Override
  protected void printTableHeader( int page ) throws IOException {

  }


  @Override
  protected void printTableFooter( int page ) throws IOException {

  }


  @Override
  protected void printPageBreak() throws IOException {

  }


  @Override
  protected void printPageCounter( int page ) throws IOException {

  }


  @Override
  protected void printColumnHeader( int column ) throws IOException {

  }


  @Override
  protected void printExtraHeader( ExtraRowCell cell ) throws IOException {

  }


  @Override
  protected void printLineStart( boolean isHeader ) throws IOException {
    // Each report line, header or not, becomes one new BRD row; the cells that printColumn adds go
    // into it.
    brdWriter.newLine();
  }


  @Override
  protected void printLineEnd( boolean isHeader ) throws IOException {
    // nop
  }


  @Override
  protected void printIndex( byte id ) throws IOException {
    // The byte is stored as its decimal string, so an id of 5 becomes the index "5".
    brdWriter.currentRow().setIndex( "" + id );
  }


  @Override
  protected void printIndex( String index ) throws IOException {
    brdWriter.currentRow().setIndex( index );
  }


  @Override
  protected int printColumn( ReportCell cell, boolean formatAsSum, Value rowIndexValue,
      List<Value> discriminatorValues, byte cellType, boolean isSubTotal, boolean isTotal )
      throws IOException {

    BrdRow row = brdWriter.currentRow();
    // The row link comes from the first cell that carries a document link. Cells after it never
    // replace the link.
    if ( row.getLink() == null && cell.getDocumentLink() != null ) {
      row.setLink( cell.getDocumentLink().toString() );
    }

    // The cell is created before formatting, so row.currentCell() below refers to it.
    row.newCell();

    try {
      StringWriter stringWriter = new StringWriter();
      Writer htmlWriter = new TextWriter( stringWriter );
      // Formats the cell as HTML into stringWriter. That text is stored next to the raw value in
      // the BrdValue.
      FormatingReport.printColumn(
          application,
          htmlWriter,
          definition,
          FormatingReport.Format.HTML,
          urlBase,
          cell,
          formatAsSum,
          rowIndexValue,
          discriminatorValues,
          false,
          userNumberFormat );

      BrdCell brdCell = row.currentCell();
      // The sums colour is set first. When the cell has a format, its colours are set afterwards
      // and replace it.
      if ( formatAsSum && definition.sumsBackgroundColor() != null ) {
        brdCell.setBackgroundColor( definition.sumsBackgroundColor() );
      }
      brdCell.setValue( new BrdValue( cell.getValue(), stringWriter.toString() ) );
      ValueBasedFormat format = cell.getFormat();
      if ( format != null ) {
        brdCell.setBackgroundColor( format.getBackgroundColor() );
        brdCell.setForegroundColor( format.getForegroundColor() );
      }
    }
    catch ( BaseException ex ) {
      // BaseException is wrapped as unchecked because this method may only throw IOException.
      throw new RuntimeException( ex );
    }

    // Each call fills exactly one grid column.
    return 1;
  }


  @Override
  protected String getFileSuffix() {
    return ".brd";
  }


  @Override
  protected String getFileHeader() {
    return null;
  }


  @Override
  protected String getFileFooter() {
    return null;
  }


  @Override
  protected boolean multiPage() {
    return false;
  }


  @Override
  protected void openWriter() throws IOException {
    OutputStream outputStream = out.getCurrentOutputStream();
    // The BrdWriter writes to the report's current output stream and is given the number of
    // documents.
    brdWriter = new BrdWriter( outputStream, documents.size() );
  }


  @Override
  protected void closeWriter() throws IOException {
    brdWriter.close();
  }


  @Override
  protected void openDocument() throws IOException {

  }


  @Override
  protected void closeDocument() throws IOException {

  }


  /**
   * Gives one grid field name per visible column, in definition order; createColumnConfig and
   * createView pair names with columns by that order. A trailing " *" is removed. For
   * IntervalColumn, a number is added per distinct sub-caption of the same figure. For example,
   * "Hours *" with sub-captions Jan, Feb, Jan gives Hours0, Hours1, Hours0. "(Formula)" columns
   * become Formula0, Formula1 and so on. All other names are kept as they are.
   */
  public static List<String> getColumnNames( ReportDefinition definition ) {
    List<String> names = new ArrayList<>();
    int formula = 0;

    Map<String, Integer> figureIndex = new HashMap<>();
    Map<String, Integer> periodIndex = new HashMap<>();

    for ( ReportColumn reportColumn : definition ) {
      if ( reportColumn.isVisible() ) {
        String name = reportColumn.getFieldName();
        if ( name.endsWith( " *" ) ) {
          name = name.substring( 0, name.length() - 2 );
          if ( reportColumn instanceof IntervalColumn ) {
            String figurePeriod = name + reportColumn.getSubCaption();
            Integer periodIdx = periodIndex.get( figurePeriod );
            if ( periodIdx == null ) {
              Integer figureIdx = figureIndex.get( name );
              if ( figureIdx == null ) {
                figureIdx = 0;
                figureIndex.put( name, figureIdx );
                name += figureIdx;
              }
              else {
                figureIndex.put( name, ++figureIdx );
                name += figureIdx;
              }
              periodIndex.put( figurePeriod, figureIdx );
            }
            else {
              name += periodIdx;
            }
          }
        }
        else if ( name.equals( "(Formula)" ) ) {
          name = "Formula" + formula++;
        }
        names.add( name );
      }
    }
    return names;
  }


  /**
   * Builds the grid columns. The i-th generated name is paired with the i-th visible definition
   * column and with its header, and the name's type comes from the types map.
   */
  protected ColumnConfig createColumnConfig( Map<String, ValueType> types ) {
    SimpleColumnConfig columnConfig = new SimpleColumnConfig( application );

    List<String> columnNames = getColumnNames( definition );

    // col moves to the next visible definition column. There is exactly one name per visible
    // column, so the loop never runs past the definition.
    int col = -1;
    for ( int i = 0; i < columnNames.size(); i++ ) {
      do {
        col++;
      }
      while ( !definition.get( col ).isVisible() );
      ReportColumn reportColumn = definition.get( col );
      String name = columnNames.get( i );
      String caption = getColumnHeader( col, true );
      ListColumn column = new ListColumn(
          name,
          Loc.untranslated( caption ),
          SortOrder.UNSORTED,
          null,
          null,
          ColumnType.VALUE,
          null,
          false,
          EditorType.forType( types.get( name ) ),
          null );
      column.setSortable( false );
      column.setEnableColumnMenu( false );

      String originalName = reportColumn.getFieldName();

      // For starred columns, the field name without " *" is recorded as the original field.
      if ( originalName.endsWith( " *" ) ) {
        originalName = originalName.substring( 0, originalName.length() - 2 ); // remove " *"
        column.setOriginalField( originalName );
      }

      FieldDescription columnDescription = new FieldDescription();
      columnDescription.setName( name );
      columnDescription.setValueType( types.get( name ) );
      columnDescription.setNumberFormat( reportColumn.getNumberFormat() );
      columnDescription.setHoursPerDay( application.getUserHoursPerDay() );

      column.setFieldDescription( columnDescription );

      columnConfig.add( column );

    }

    return columnConfig;
  }


  public ReportResult createView( final Fileset files ) {
    if ( application instanceof Gui5Application ) {
      try {
        // The view's document gets one collection field, "Entries", shown as a read-only,
        // full-width list with its toolbar actions switched off.
        String fieldName = "Entries";
        View view = new View( application );

        String title = definition.getTitle( application );
        view.setCaption( Loc.name( "Report" ).append( title ) );
        view.setIcon( "report" );

        addActionListener( view );

        Document document = view.getDocument();

        document.addValue( fieldName, Value.COLLECTION );
        document.setProperty( fieldName, FieldProperty.Caption, title );
        document.setProperty( fieldName, FieldProperty.ForceReadOnlyList, new Value( true ) );
        document.setProperty( fieldName, FieldProperty.AllowedDocumentType,
            definition.getDocumentType() );
        document.setProperty( "_Height", 1 );
        document.setProperty( fieldName, "ImportantList", true );
        document.setProperty( fieldName, FieldProperty.FullWidth, true );
        document.setProperty( fieldName, "ShowNew", false );
        document.setProperty( fieldName, "ShowCut", false );
        document.setProperty( fieldName, "ShowRemove", false );
        document.setProperty( fieldName, "ShowInvert", false );
        document.setProperty( fieldName, "ShowFind", false );
        document.setProperty( fieldName, "ShowPaste", false );
        document.setProperty( fieldName, "ShowReport", false );

        // Only the first file of the fileset is read; it is the BRD file written by this report.
        File brdFile = files.get( 0 );

        Map<String, Integer> indexes = new HashMap<>();
        Map<String, ValueType> types = new HashMap<>();

        List<String> columnNames = getColumnNames( definition );

        // Maps each column name to its position in a BRD row. If two columns share a name, the
        // later position wins.
        for ( int i = 0; i < columnNames.size(); i++ ) {
          indexes.put( columnNames.get( i ), i );
        }

        BrdGridData data = new BrdGridData( brdFile, indexes );
        // An empty file produces a "No data found" message view instead of an empty grid.
        if ( !data.iterator().hasNext() ) {
          return new ReportResult( application.createMessageView( Loc.system( "No data found" ) ) );
        }

        RowData first = data.iterator().next();

        first.getRowValue();
        // Column types are taken from the values in the first row alone.
        for ( String name : indexes.keySet() ) {
          Value value = first.getValue( name );
          types.put( name, ValueType.forLegacy( value.getType() ) );
        }

        ColumnConfig columnConfig = createColumnConfig( types );

        Geometry g = new Geometry();
        // When a format selector is added, the view is made taller and the list moves to the next
        // geometry line. Otherwise the height stays 1.
        if ( addFormatSelector( view ) ) {
          document.setProperty( "_Height", 36 );
          g = g.newLine();
        }

        FieldComponent field = view.addField( g, fieldName );
        field.setColumnConfig( columnConfig );

        view.setGridData( fieldName, data );

        // Ties the fileset's lifetime to the view through LifetimeUtils.
        LifetimeUtils.setLifetime( files, view );

        ListStyle listStyle = ListStyle.List;

        field.setListStyle( listStyle );

        return new ReportResult( view );
      }
      catch ( Exception ex ) {
        // Any failure while building the view becomes an error result that carries the exception's
        // message.
        return new ReportResult( application, ex, ex.getMessage() );
      }

    }
    else {
      // The LIST format is shown only in a GUI5 application; any other application gets a "not
      // available" message.
      View view = application.createMessageView(
          Phrase.notAvailable( "Format: LIST" ).append( "-> GUI5" ) );
      return new ReportResult( view );
    }
  }
}
