/*
 * Fills an office text-document template with data from a TemplateReplacer and stores the result
 * through a UNO connection. The public replace copies the template to a temp file, fetches a
 * pooled connection and runs the private replace until one attempt succeeds or the tries run out,
 * each attempt under a connection timeout and a perform timeout. The private replace opens the
 * copy and collects its ${...} placeholders. It fills one-to-one fields, then handles each table
 * named in the context data: it copies the template rows through the clipboard and pastes one
 * block per data row before filling it. It then hides sections of unfilled tables, runs the
 * one-to-one pass again and strips leftover markers. Finally it updates document indexes, stores
 * the file and can append it to a multi-page document. Instance fields carry the open document,
 * cursor, dispatcher and current row window between these steps, so calls on one instance must not
 * overlap.
 */
package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.report.ReportFormat;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.file.EasyFile;
import com.cyteto.v20.util.thread.Timeout;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.table.BorderLine;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XTableColumns;
import com.sun.star.table.XTableRows;
import com.sun.star.task.ErrorCodeIOException;
import com.sun.star.text.XDocumentIndex;
import com.sun.star.text.XDocumentIndexesSupplier;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextSection;
import com.sun.star.text.XTextSectionsSupplier;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XReplaceDescriptor;
import com.sun.star.util.XReplaceable;
import com.sun.star.util.XSearchDescriptor;
import com.sun.star.util.XSearchable;
import com.sun.star.view.XSelectionSupplier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateProcessor {

  /**
   * Opening of a placeholder such as ${name}; escape turns it into a search pattern for the
   * office's regular expression engine.
   */
  private static final String PLACEHOLDER_SYNTAX_BEGIN = "${";
  /**
   * Regex tail of a placeholder: an optional colon with brace-free option text, then the closing
   * brace, so both ${name} and ${name:options} match; findPlaceholders also uses it as a Java
   * regex to strip that tail.
   */
  private static final String PLACEHOLDER_SYNTAX_END = "(:[^{}]*)?}";
  /**
   * Marker that makes removeEmptyRows delete a row when the row's joined cell text starts with it;
   * removeControlPhrases erases any copies still left.
   */
  private static final String REMOVE_ROW_ON_EMPTY = "REMOVE_ROW_ON_EMPTY";

  private XTextDocument xTextDocument;

  private XMultiComponentFactory xMultiComponentFactory;
  /**
   * Prefix placed before a table name in a table's top-left cell, so getTableByTableMarker can
   * find a table whose UNO name differs from the data's table name.
   */
  private String tableMarkerSyntax = "${{";
  /**
   * Prefixes checked at the start of a replacement value; replaceAndFormat strips a leading one
   * and sets bold weight or underline on the found range instead.
   */
  private String rtfBold = "\\b ";
  private String rtfUnderLine = "\\ul ";

  /**
   * Height of the template block and its current start row in the table being filled; replace
   * moves firstReplaceRow down by numberReplaceRows after each data row, and
   * replaceTablePlaceholder only searches inside this window.
   */
  private int numberReplaceRows;
  private int firstReplaceRow;

  /**
   * Set at the start of the public replace and used for logging, loading linked documents and
   * restoring the language.
   */
  private Application application;

  /**
   * Placeholder names found in the current document with the ${ opening and any option tail
   * removed; replaceAndFormat ignores fields that are not in this set.
   */
  private Set<String> placeholders = new HashSet<String>();

  /**
   * Set by the private replace from the opened document's controller and frame; unoCommand and
   * insertGraphic dispatch through them.
   */
  XTextViewCursor xTextViewCursor;
  XDispatchProvider xDispatchProvider;
  XDispatchHelper xDispatchHelper;
  XMultiServiceFactory xMultiServiceFactory;
  /**
   * Document held by the replacer; addGenericPlaceholder reads values from it and placeholder
   * options receive it in PlaceHolderOption.apply.
   */
  Document document;

  /**
   * Text replacement function
   */
  private void replace(

      OOConnection connection,
      TemplateReplacer replacer,
      File sourceFile,
      EasyFile targetFileName,
      OOFilters.Format outputFormat,
      boolean printSinglePage,
      String printMultibeleFileName ) throws Exception {

    // Declared outside the try so both catch blocks can pass the opened document to
    // disposeAfterFailure.
    XDesktop xDesktop = null;
    XComponent xComponent = null;

    try {

      // delete an existing target file
      File absoluteTargetFile  = Fullname.fullname( targetFileName.getFile() );
      // An older output at the target path is removed first; a failing delete is swallowed, and
      // storeToURL later writes to the same path anyway.
      if ( absoluteTargetFile.exists() ) {
        try {
          absoluteTargetFile.delete();
        } catch( Exception e ) { /* ignore it. */ }
      }

      /**
       * Open Template as xDesktop Component (Openoffice-Doc)
       */
      xDesktop = connection.getDesktop();
      // The temporary copy is opened, never the caller's template; the component is disposed at
      // the end of this method or by disposeAfterFailure on an error.
      xComponent = connection.openFile( xDesktop,
          sourceFile );

      /**
       * get text document
       */
      xTextDocument = connection.getTextDocument( xComponent );

      /**
       * get component factory of connection
       */

      xMultiComponentFactory = connection
          .getMultiComponentFactory();

      /**
       * search for existing tables
       */
      XTextTablesSupplier xTablesSupplier = UnoRuntime
          .queryInterface( XTextTablesSupplier.class,
          xTextDocument );
      // create/initialize dispatcher for further cursor manipulation
      xMultiServiceFactory = UnoRuntime
          .queryInterface( XMultiServiceFactory.class,
          xMultiComponentFactory );
      // The dispatch helper runs .uno: commands such as Copy, Paste, InsertGraphic and Escape
      // against the frame's dispatch provider; these act on the current selection or cursor, hence
      // the controller objects fetched next.
      Object oDispatchHelper = xMultiServiceFactory
          .createInstance( "com.sun.star.frame.DispatchHelper" );
      xDispatchHelper = UnoRuntime
          .queryInterface( XDispatchHelper.class,
          oDispatchHelper );

      // Get access to the document view cursor.

      // The currently visible view on the document model
      // is required:
      XTextViewCursorSupplier xTextViewCursorSupplier =
          UnoRuntime.queryInterface(
              XTextViewCursorSupplier.class,
              xTextDocument.getCurrentController() );

      // Get the cursor object
      xTextViewCursor = xTextViewCursorSupplier.getViewCursor();

      // unoCommand selects a cell range through this supplier before Copy or Paste acts on the
      // selection.
      XSelectionSupplier xSelectionSupplier =
          UnoRuntime.queryInterface(
              XSelectionSupplier.class,
              xTextDocument.getCurrentController() );

      XFrame xFrame = xTextDocument.getCurrentController().getFrame();
      xDispatchProvider =
          UnoRuntime.queryInterface(
              XDispatchProvider.class,
              xFrame );

      document = replacer.getDocument();
      
      // Placeholders must be known before any replacement: replaceAndFormat skips fields missing
      // from the set, and addGenericPlaceholder only computes values for names found here.
      findPlaceholders();
      // Placeholders the replacer does not set yet get values derived from the replacer's document
      // before the context is read below.
      addGenericPlaceholder( replacer );
      
      ContextData contextdata = replacer.getContext();
      replace1To1Placeholder( contextdata );

      /** check all tables for collection rows **/
      XNameAccess tableNameAccess = xTablesSupplier.getTextTables();
      
      // allTables gets every table name in the document and processedTables each name, suffixed
      // ones included, that was found and processed; hideSections works on the difference.
      Set<String> allTables = new HashSet<String>();
      Set<String> processedTables = new HashSet<String>();

      // iterate all tables in document
      for ( String tableName : tableNameAccess.getElementNames() ) {

        allTables.add( tableName );

        Object table = null;
        XTextTable xTextTable = null;
        XCellRange xCellRange = null;
        XTableColumns xTableColumns = null;
        XTableRows xTableRows = null;

        // A table named in the context data repeats rows; the suffix loop also tries the names
        // with 2 to 10 appended, so e.g. Items, Items2 and Items3 are all filled from the rows of
        // Items.
        if ( contextdata.getTableNames().contains( tableName ) ) {

          for ( int tableSuffix = 1; tableSuffix <= 10; tableSuffix++ ) {

            String tableNameWithSuffix = tableName + tableSuffix;
            if ( tableSuffix == 1 ) {
              tableNameWithSuffix = tableName;
            }

            // look up the table by name, otherwise by tablemarker
            if ( tableNameAccess.hasByName( tableNameWithSuffix ) ) {
              table = tableNameAccess.getByName( 
                  tableNameWithSuffix );
            } else {
              // Without a table of that name, a table whose top-left cell holds the marker is
              // used; null means this suffix is skipped.
              table = getTableByTableMarker( 
                  tableNameWithSuffix, 
                  tableNameAccess );
            }

            if ( table != null ) {

              // Table was found by name or by tablemarker.

              processedTables.add( tableNameWithSuffix );

              xTextTable = UnoRuntime.queryInterface(
                  XTextTable.class, table );
              xCellRange = UnoRuntime.queryInterface(
                  XCellRange.class, xTextTable );

              // Rows and columns of the found table feed the search for the first row containing
              // ${, which marks the start of the template block.
              xTableColumns = xTextTable.getColumns();
              xTableRows = xTextTable.getRows();

              //Row search loop
              firstReplaceRow = 
                  getNumberOfFirstReplaceRow( xCellRange,
                      xTableColumns, xTableRows );
              //Check, if replacefield was found
              if ( firstReplaceRow > -1 ) {

                // Get information about the current and import data
                List<ContextData> contextTableRows = contextdata.getTableRows( tableName );
                // The column count is taken from the first template row, and the block runs from
                // that row to the table end; e.g. in a 5-row table with the first placeholder in
                // row 2, numberReplaceRows is 3 and rows 2 to 4 are copied.
                int numberColumns = getColumnCount( xTableColumns, 
                    xCellRange, 
                    firstReplaceRow );
                numberReplaceRows = getRowCount( xTableRows ) - firstReplaceRow;

                // wait shortly before copying
                Thread.sleep( 1000 );

                // select the cell block contening the template
                // with copy& paste in mind.

                unoCommand( "Copy",
                    firstReplaceRow, 
                    numberReplaceRows - 1,
                    numberColumns,
                    xCellRange,
                    xSelectionSupplier,
                    xDispatchHelper,
                    xDispatchProvider );

                // Fill all rows with import data.
                // At least one time (template).
                // Copy additional rows as required.

                for ( int rowIndex = 0; rowIndex < contextTableRows.size();
                    rowIndex++ ) {

                  // multiline import:
                  // insert a new line if needed and insert the line

                  if ( rowIndex > 0 ) {
                    // The copy was made before data row 0 was filled, so the clipboard still holds
                    // the raw placeholders. From the second data row on, a fresh block of rows is
                    // inserted at firstReplaceRow, already past the filled block, and the template
                    // is pasted there. E.g. a 2-row block at row 1: after row 0 firstReplaceRow is
                    // 3, so rows 3 and 4 are inserted and pasted. With no data rows, the template
                    // stays and its placeholders are erased at cleanup.
                    xTableRows.insertByIndex( 
                        firstReplaceRow, 
                        numberReplaceRows );

                    unoCommand( "Paste",
                        firstReplaceRow,
                        numberReplaceRows - 1,
                        numberColumns,
                        xCellRange,
                        xSelectionSupplier,
                        xDispatchHelper,
                        xDispatchProvider );
                  }

                  // Fill the row with table content data.
                  ContextData tableRowData = contextTableRows.get( rowIndex );
                  // Each field of the data row is replaced with the table passed, so
                  // replaceTablePlaceholder puts the value into the current block rather than into
                  // an earlier filled row.
                  for ( String placeholderName : tableRowData.getFieldNames() ) {
                    replaceAndFormat( 
                        placeholderName, 
                        tableRowData, 
                        xTextTable, 
                        rowIndex );
                  }

                  // Moves the window to where the next pasted block will start; both the next
                  // insert and replaceTablePlaceholder depend on this.
                  firstReplaceRow += numberReplaceRows;
                }

              }

              // handle rows with a remove-flag
              removeEmptyRows( 
                  xTableRows, 
                  xTableColumns, 
                  xCellRange );
              // check for formatting info
              addCellBorders ( 
                  xTableRows, 
                  xTableColumns, 
                  xCellRange );
              // check for report formatting info
              addReportFormats (
                  xTableRows, 
                  xTableColumns, 
                  xCellRange );
            }
          }

        } else {

          // optional handling for tables without collection rows.

          table = tableNameAccess.getByName( tableName );

          // A table without collection data gets row removal and report formatting, but neither
          // repeated rows nor cell borders.
          xTextTable = UnoRuntime
              .queryInterface( 
                  XTextTable.class, 
                  table );
          xTableColumns = xTextTable.getColumns();
          xTableRows = xTextTable.getRows();

          xCellRange = UnoRuntime.queryInterface(
              XCellRange.class, xTextTable );

          // handle rows with a remove-flag
          removeEmptyRows( 
              xTableRows, 
              xTableColumns, 
              xCellRange );
          // check for report formatting info
          addReportFormats (
              xTableRows, 
              xTableColumns, 
              xCellRange );
        }
      }
      
      // A section named like a document table that was not processed, e.g. a table that has no
      // context data, is made invisible.
      hideSections( allTables, processedTables );

      // search the placeholders again and replace the remaining ones.

      // all position markers are removed in a cleanup procedure.
      findPlaceholders();
      // findPlaceholders has just rebuilt the set, so generic values are computed again and the
      // one-to-one pass fills names that are still present, including those brought in by pasted
      // rows.
      addGenericPlaceholder( replacer );
      replace1To1Placeholder( contextdata );

      /**
       * Cleanup
       */
      // Remove rest of the placeholders
      removeControlPhrases();

      // reload all tables of content
      reloadTablesOfContents( xTextDocument );

      /**
       * The template is filled. Store the template.
       **/
      // prepare storing the template parameter

      XStorable xStorable =
          UnoRuntime.queryInterface(
              XStorable.class,
              xTextDocument );

      // target path
      URL storeUrl = absoluteTargetFile.toURI().toURL();

      // save configuration
      PropertyValue[] properties = OOFilters.propertiesForSave( outputFormat );

      // store generated document
      xStorable.storeToURL( storeUrl.toExternalForm(), properties );

      // add PrintFile to existing file
      if ( !printSinglePage ) {
        // For multi-page output the file just stored is appended to the file named by
        // printMultibeleFileName, which must then be non-null because new File(null) throws.
        attachToMultipleDokument( 
            connection,
            absoluteTargetFile,
            printMultibeleFileName,
            outputFormat );
      }

      // Dispose on success only; every catch block below goes through disposeAfterFailure instead.
      xComponent.dispose();

    } catch ( ErrorCodeIOException ex ) { //for storing problems
      // The UNO error code of a store failure is logged before rethrowing, so the retry loop in
      // the public replace still sees the exception.
      BsmLogger.logger.fatal( "Error code in uno '" 
          + ex.ErrCode + "'", ex );
      disposeAfterFailure( xComponent, ex );
      throw ex;
    } catch ( Exception ex ) {
      disposeAfterFailure( xComponent, ex );
      throw ex;
    }

  }

  /**
   * Sets IsVisible to false on each text section whose name is a document table missing from
   * processedTables; a failure on one section is logged and the scan goes on.
   */
  private void hideSections(
      Set<String> allTables,
      Set<String> processedTables ) {

    // hide sections named like a table which was not processed

    XTextSectionsSupplier xTextSectionsSupplier = UnoRuntime
        .queryInterface( XTextSectionsSupplier.class,
            xTextDocument );
    XNameAccess sectionNameAccess = xTextSectionsSupplier.getTextSections();

    // iterate all sections in document
    for ( String sectionName : sectionNameAccess.getElementNames() ) {

      if ( allTables.contains( sectionName )
          && !processedTables.contains( sectionName ) ) {
        // the name of the section correspondents to a table, 
        // which is not processed.

        try {
          Object section = sectionNameAccess.getByName( sectionName );
          XTextSection xTextSection = UnoRuntime.queryInterface( 
              XTextSection.class, 
              section );
          XPropertySet sectionProps = UnoRuntime.queryInterface(
              XPropertySet.class,
              xTextSection );
          sectionProps.setPropertyValue( "IsVisible", new Boolean (false) );
        } catch ( Exception e ) {
          application.log ( e );
        }

      }
    }
  }

  /**
   * Looks for the _REPORT_ tag in every cell of every row and hands each tagged cell to a
   * ReportFormat, along with its position, the row's column count and the format text taken from
   * the cell; removeControlPhrases erases the tags later.
   */
  private void addReportFormats( 
      XTableRows xTableRows, 
      XTableColumns xTableColumns, 
      XCellRange xCellRange ) {

    // iterate rows 
    for ( int rowIndex = 0; rowIndex < getRowCount( xTableRows ); rowIndex++ ) {

      // scan each row for specific tags
      int columnCount = getColumnCount( 
          xTableColumns, 
          xCellRange, 
          rowIndex );

      for ( int columnIndex = 0; columnIndex < columnCount; 
          columnIndex++ ) {

        String cellString = getCellString( 
            xCellRange, 
            columnIndex, 
            rowIndex );


        if ( cellString.indexOf( "_REPORT_" ) > -1 ) {
          // tag found
          String reportFormats = J.beforeFirst( 
              cellString, 
              "_REPORT_" );

          ReportFormat reportFormat = new ReportFormat( 
              xCellRange, 	            
              rowIndex, 
              columnIndex, 
              columnCount, 
              reportFormats, 
              application );
          reportFormat.format();
        }
      }
    }
  }

  /**
   * Returns a cell's text, or an empty string when the position is out of range or the cell has no
   * text interface, so callers can use indexOf and isEmpty without further checks.
   */
  private String getCellString( 
      XCellRange xCellRange, 
      int columnIndex, 
      int rowIndex ) {

    // get a cell
    String cellString = "";
    XCell xCell = null;
    try {
      // An out-of-range position is expected when a row has fewer cells than asked and simply
      // leaves xCell null.
      xCell = xCellRange.getCellByPosition( 
          columnIndex, 
          rowIndex );
    } catch ( com.sun.star.lang.IndexOutOfBoundsException e ) { /* This is not an exception */ }

    if ( xCell != null ) {

      // get cell content
      XText xCellText =
          UnoRuntime.queryInterface(
              XText.class,
              xCell );

      cellString = xCellText != null ? xCellText.getString() : cellString;
    }

    return cellString;
  }

  /**
   * Replaces each field of the context wherever the search finds its placeholder, passing no table
   * and row 0, so the value goes straight into the found range.
   */
  private void replace1To1Placeholder( ContextData contextdata ) 
      throws Exception {

    // Check all normal 1to1 position markers.
    // Scan all fields given by replacer and
    // search them without a table
    for ( String placeholderName : contextdata.getFieldNames() ) {
      replaceAndFormat( 
          placeholderName, 
          contextdata, 
          null, 
          0 );
    }
  }

  /**
   * Joins the non-empty cell texts of each row and deletes the row when the trimmed result starts
   * with the marker. The marker therefore has to come first once values are in, e.g. a cell
   * '${street}REMOVE_ROW_ON_EMPTY': an empty street leaves the marker in front and the row is
   * removed, while 'Main St' comes first and the row stays.
   */
  private void removeEmptyRows( 
      XTableRows xTableRows, 
      XTableColumns xTableColumns, 
      XCellRange xCellRange ) {

    // Remove rows flagged with REMOVE_ROW_ON_EMPTY.

    // scan the rows
    for ( int rowIndex = 0; rowIndex < 
        getRowCount( xTableRows ); rowIndex++ ) {

      // collect the text of the row
      String rowText = "";

      for ( int columnIndex = 0; columnIndex < 
          getColumnCount( xTableColumns, xCellRange, rowIndex ); 
          columnIndex++ ) {

        String cellString = getCellString( 
            xCellRange, 
            columnIndex, 
            rowIndex );
        if ( !cellString.isEmpty() ) {
          rowText = rowText + cellString;
        }
      }

      // delete the row with a flag (has to be first)
      if ( rowText.trim().startsWith( REMOVE_ROW_ON_EMPTY ) ) {
        // Stepping the index back makes the row that moved up into this position get checked as
        // well.
        xTableRows.removeByIndex( rowIndex, 1 );
        rowIndex--;		            	
      }
    }
  }


  /**
   * Selects columns 0 to numberColumns-1 of rows row to row+number and then dispatches .uno: plus
   * the command on that selection; e.g. row 2, number 1 and 4 columns select a block of 2 rows by
   * 4 columns starting at row 2.
   */
  private void unoCommand( 
      String command,
      int row,
      int number,
      int numberColumns,
      XCellRange xCellRange,
      XSelectionSupplier xSelectionSupplier,
      XDispatchHelper xDispatchHelper,
      XDispatchProvider xDispatchProvider ) throws Exception {

    // selects the whole block of the template's cells, every column of
    // its rows (number is rows below the start row)

    xSelectionSupplier.select( 
        (Object) xCellRange.getCellRangeByPosition( 
            0, row, numberColumns - 1, row + number ) );

    // Execute the UNO command
    xDispatchHelper.executeDispatch(
        xDispatchProvider, 
        ".uno:" + command, 
        "", 
        0, 
        new com.sun.star.beans.PropertyValue[0] );

  }

  /**
   * Returns the index of the first row with any cell containing ${, or -1 when none does. The
   * table marker also starts with ${, which is why getTableByTableMarker erases it before this
   * search runs.
   */
  private int getNumberOfFirstReplaceRow( 
      XCellRange xCellRange,
      XTableColumns xTableColumns, 
      XTableRows xTableRows )
          throws com.sun.star.lang.IndexOutOfBoundsException {

    // find the first row for collection data

    int result = -1;

    // iterate all rows of the table
    for ( int rowIndex = 0; 
        rowIndex < getRowCount( xTableRows ); 
        rowIndex++ ) {

      // iterate all columns of the rows
      for ( int columnIndex = 0; 
          columnIndex < getColumnCount( xTableColumns, 
              xCellRange, rowIndex );
          columnIndex++ ) {

        String cellText = getCellString( 
            xCellRange, 
            columnIndex, 
            rowIndex );

        // detect cell-text which contains
        // placeholder syntax
        if ( cellText.indexOf( PLACEHOLDER_SYNTAX_BEGIN ) > -1 ) {

          result = rowIndex;
          return result;
        }

      }
    }
    return result;
  }

  /**
   * Uses the table's column count when it reports any columns; otherwise probes cells of the given
   * row until IndexOutOfBoundsException, e.g. cells 0 to 2 exist and 3 throws, giving 3. A row
   * with no cells gives 0.
   */
  private int getColumnCount( 
      XTableColumns tableColumns, 
      XCellRange cellRange, 
      int indexrow ) {

    // get columncount of a row.

    int result = 0;
    if ( tableColumns.getCount() > 0 ) {
      result = tableColumns.getCount();
    } else {
      try {
        // count cells until the position is out of range
        while ( true ) {
          cellRange.getCellByPosition( 
              result, 
              indexrow );
          result++;
        }
      } catch ( com.sun.star.lang.IndexOutOfBoundsException e ) {}
    }

    return result;

  }

  /**
   * Any exception from the table yields 0, so the row loops that call this then do nothing.
   */
  private int getRowCount( XTableRows tableRows ) {

    // get rowcount of a table

    int ret = 0;

    try {
      ret = tableRows.getCount();
    } catch ( Exception e ) {}

    return ret;
  }

  /**
   * Finds each ${name} or ${name:options} occurrence and replaces it. The value comes from the
   * context. A leading bold or underline prefix becomes character formatting. Options may choose
   * the insert type or rewrite the value. Outside a table the found range receives the value
   * directly; inside, replaceTablePlaceholder writes it into the current row block.
   */
  private void replaceAndFormat( 
      String placeholderName, 
      ContextData contextData,
      XTextTable xTextTable, 
      int rowIndex ) throws Exception {

    //If placeholder does not exist, skip
    if ( !placeholders.contains( placeholderName ) ) {
      return;
    }

    XReplaceable xReplaceable =
        UnoRuntime.queryInterface(
            XReplaceable.class,
            xTextDocument );

    // create descriptor
    XReplaceDescriptor xReplaceDescriptor =
        xReplaceable.createReplaceDescriptor();

    xReplaceDescriptor.setPropertyValue( "SearchRegularExpression",
        new Boolean(  true ) );
    xReplaceDescriptor.setPropertyValue( "SearchCaseSensitive", 
        new Boolean( true ) );

    // With escaping on, name city gives the pattern \$\{city(:[^\{\}]*)?\}, which matches ${city}
    // and ${city:options}; the search is case-sensitive.
    xReplaceDescriptor.setSearchString( 
        escape( PLACEHOLDER_SYNTAX_BEGIN ) + 
        placeholderName +
        escape( PLACEHOLDER_SYNTAX_END ) );

    XTextRange findRange = UnoRuntime.queryInterface(
        XTextRange.class, 
        xReplaceable.findFirst ( xReplaceDescriptor ) ) ;

    // Each pass handles one match, and findNext then resumes after its end.
    while ( findRange != null ) {

      // Both, collection and document is handled 
      // with getValue (Document-Interface)
      String replacementValue = contextData.getValue( placeholderName ).toString();

      // underline and bold formatting rtf string
      if ( replacementValue != null ) {

        Map<String, Object> properties = new HashMap<String, Object>();
        // Only one prefix takes effect: the bold prefix sets CharWeight to BOLD, otherwise the
        // underline prefix sets CharUnderline to 1. The prefix is cut from the text, and the
        // properties go onto a cursor spanning the found range before the text is set.
        if ( replacementValue.startsWith( rtfBold  ) ) {
          replacementValue = replacementValue.substring( rtfBold.length() );
          properties.put( "CharWeight", new Float( com.sun.star.awt.FontWeight.BOLD ) );
        } else if ( replacementValue.startsWith( rtfUnderLine ) ) {
          replacementValue = replacementValue.substring( rtfUnderLine.length() );
          properties.put( "CharUnderline", 
              1 );
        }

        XTextCursor xTextCursor = findRange.getText().
            createTextCursorByRange( findRange );

        XPropertySet xCursorProps =
            UnoRuntime.queryInterface( 
                XPropertySet.class, 
                xTextCursor );

        for ( String key : properties.keySet() ) {
          xCursorProps.setPropertyValue( 
              key, 
              properties.get( key ) );
        }

      }

      // handle HTML tags in data
      PlaceHolderType placeHolderType;
      // Any closing tag, e.g. '</b>', makes the value go in as HTML unless a type option says
      // otherwise.
      if ( replacementValue != null && replacementValue.indexOf( "</" ) > -1 ) {        	
        placeHolderType = PlaceHolderType.HTML;
      } else {
        placeHolderType = PlaceHolderType.DEFAULT;
      }

      // detect optional placeholder options to modify replacementValue.
      String placeHolderOptions = J.afterFirst( 
          findRange.getString().toString(), 
          ":" );

      // Non-null options are the matched text after its colon; the last character, the closing
      // brace, is cut off. A type option only picks the insert type, and any other option is
      // applied to the value along with the document and the row index.
      if ( placeHolderOptions != null ) {
        placeHolderOptions = 
            placeHolderOptions.substring( 
                0, placeHolderOptions.length() - 1 );

        if ( placeHolderOptions.startsWith( 
            PlaceHolderOption.TYPE.getSyntax() ) ) {

          String typeStr = J.after( 
              placeHolderOptions, 
              PlaceHolderOption.TYPE.getSyntax() );
          try {
            // An unknown type name throws in valueOf; it is logged, and the type chosen from the
            // value stays.
            placeHolderType = 
                PlaceHolderType.valueOf( typeStr );
          } catch ( Exception e ) {
            BsmLogger.logger.fatal( "Unknown type for OpenOffice placeholder '" + 
                findRange.getString() + "'" );
          }

        } else {

          replacementValue = PlaceHolderOption.apply( 
              placeholderName, 
              replacementValue, 
              placeHolderOptions,
              document,
              rowIndex );
        }
      }

      // Outside tables, HTML goes in through a temp file at a cursor on the range, GRAPHIC through
      // a dispatch at the range, and anything else as plain text. Inside a table every type is
      // written as plain text into the current block.
      if ( xTextTable == null ) {

        /** DEFAULT-Case **/
        if ( placeHolderType == PlaceHolderType.HTML ) {
          XTextCursor cursor = findRange.getText().createTextCursorByRange( findRange );
          insertHTML( cursor, replacementValue );
        } else if ( placeHolderType == PlaceHolderType.GRAPHIC ) { 
          insertGraphic( findRange, replacementValue );
        } else {
          findRange.setString( replacementValue );
        }
      } else {

        /** Table-Case **/
        replaceTablePlaceholder( xTextTable, findRange.getString(), replacementValue );

      }

      // retrieve new findings (return)
      findRange = UnoRuntime.queryInterface(
          XTextRange.class, 
          xReplaceable.findNext( findRange.getEnd(), xReplaceDescriptor ) );
    }

  }

  /**
   * Escapes $, { and } for the regular expression search,
   * unless disabled by the system property bsm.openoffice.noRegexEscaping.
   */
  private String escape( String searchString ) {
    if ( Value.toBoolean(
        System.getProperty( "bsm.openoffice.noRegexEscaping", "0" ) ) ) {
      return searchString;
    }

    // Each $, { and } receives a backslash, so the office search takes them literally.
    searchString = J.replace( 
        searchString, 
        "$", 
        "\\$" );
    searchString = J.replace( 
        searchString, 
        "{", 
        "\\{" );
    searchString = J.replace( 
        searchString, 
        "}", 
        "\\}" );
    return searchString;

  }

  /**
   * Replaces every regex match in the document and does nothing when findFirst finds none; unlike
   * replaceAndFormat, the search is not made case-sensitive.
   */
  private void replaceAll( 
      String regExp, 
      String replacement ) throws Exception { 

    XReplaceable xReplaceable =
        UnoRuntime.queryInterface(
            XReplaceable.class,
            xTextDocument );

    // create descriptor
    XReplaceDescriptor xReplaceDescriptor =
        xReplaceable.createReplaceDescriptor();

    // enable regexp
    xReplaceDescriptor.setPropertyValue( 
        "SearchRegularExpression",
        new Boolean(  true ) );

    // set contents
    xReplaceDescriptor.setSearchString( regExp );

    // replace all occurences
    XTextRange findRange = UnoRuntime.queryInterface(
        XTextRange.class, 
        xReplaceable.findFirst ( xReplaceDescriptor ) );
    if ( findRange != null ) {
      xReplaceDescriptor.setReplaceString( replacement );
      xReplaceable.replaceAll( xReplaceDescriptor );
    }

  }

  // method called to trigger template processing, "from outside".
  public boolean replace(
      Application application,
      OOConnectionPool connectionPool,
      TemplateReplacer replacer,
      File openOfficeTemplate,
      EasyFile printFile,
      OOFilters.Format outputFormat ) {
    // Single-page form: no multi-page document is written.
    return replace(
        application,
        connectionPool,
        replacer,
        openOfficeTemplate,
        printFile,
        outputFormat,
        true,
        null );
  }

  /**
   * Returns true when the document was stored. A busy office is logged, or shown as a warning; any
   * other error, such as an office that cannot be reached, is thrown with its message.
   */
  public boolean replace(
      Application application,
      OOConnectionPool connectionPool,
      TemplateReplacer replacer,
      File openOfficeTemplate,
      EasyFile printFile,
      OOFilters.Format outputFormat,
      boolean printSinglePage,
      String printMultibeleFileName ) {

    // Stored before anything can fail, because the finally block and the helper methods read this
    // field.
    this.application = application;

    File newSourceFile = null;

    try {

      /*
       *  Template exists?
       */
      if ( !openOfficeTemplate.exists() ) {
        // A missing template raises a localized RuntimeException outside the retry loop; the
        // finally block still restores the language.
        LocalizedString message = Loc.name( "OpenOffice template" );
        message.append(
            Phrase.notFound(
                Loc.untranslated( "\"" + openOfficeTemplate.getPath() + "\"" ) ) );
        throw new RuntimeException( message.toString( application ) );
      }

      /*
       *  always create temp template file with openoffice extension.
       */

      String templateName = openOfficeTemplate.getName();
      String templateExtension = "";

      if ( templateName.indexOf( '.' ) != -1 ) {
        templateExtension = "." + J.afterLast( templateName, "." );
        templateName = J.beforeLast( templateName, "." );
      }

      try {

        // Work is done on a temp copy with the template's base name and extension; the finally
        // block deletes it, and deleteOnExit covers a delete that fails.
        newSourceFile = File.createTempFile( 
            templateName + "-", 
            templateExtension );
        newSourceFile.deleteOnExit();

        FileUtils.copy( openOfficeTemplate, newSourceFile );
        openOfficeTemplate = newSourceFile;

      } catch ( IOException ex ) { throw new RuntimeException( ex ); }

      /**
       * Fetch a connection from the pool and perform the replacement,
       * retrying on failure.
       */

      OOConnection connection = null;

      // The number of attempts comes from bsm.openoffice.performTries, default 10; with zero the
      // loop never runs, exception stays null and false is returned without an error.
      int tries = Value.toInt( System.getProperty( "bsm.openoffice.performTries", "10" ) );
      boolean success = false;
      Throwable exception = null;
      while ( !success && tries > 0 ) {
        
        tries--;
        // Cleared on each attempt so only the last attempt's failure is reported after the loop.
        exception = null;
        connection = null;

        // ensure a connection can be retrieved.
        int connectionTimeoutSec = 
            Value.toInt( 
                System.getProperty( "bsm.openoffice.timeout.connection", "60" ) );
        // Limits the wait for a pooled connection, default 60 seconds; it is deactivated once a
        // connection arrives and again in finally for the failure path.
        Timeout connectionTimeout = new Timeout ( connectionTimeoutSec * 1000 );
        Timeout performTimeout = null;
        
        try {
        
          connection = connectionPool.fetch();
          connectionTimeout.deactivate();
          
          int performTimeoutSec = 
              Value.toInt( 
                  System.getProperty( "bsm.openoffice.timeout.perform", "600" ) );
          // The template run itself has a separate limit, default 600 seconds, started only after
          // a connection is held.
          performTimeout = new Timeout ( performTimeoutSec * 1000 );
          
          replace( connection, replacer, openOfficeTemplate, printFile, 
              outputFormat, printSinglePage, printMultibeleFileName );
          performTimeout.deactivate();
          success = true;
        } catch ( IOException ex ) {
          // Every failure is kept and the loop tries again until it succeeds or the attempts run
          // out.
          exception = ex;
        } catch ( TimeoutException ex ) {
          exception = ex;          
        } catch ( Exception ex ) {
          exception = ex;
        } finally {
          // The connection returns to the pool after each attempt, successful or not.
          if ( connection != null ) {
            connectionPool.release( connection );
          }
          connectionTimeout.deactivate();
          if ( performTimeout != null ) {
            performTimeout.deactivate();
          }
        }
      }
      
      // After the last failed attempt a timeout or interrupt counts as a busy office: a warning
      // with a GUI, a log entry without, and false is returned. Any other error is rethrown
      // wrapped in BsmRuntimeException.
      if ( !success && exception != null ) {
        
        if ( isTimeout( exception ) ) {
          if ( application.hasGui() ) {
            application.getCurrentView().showWarning( 
              Loc.error( "Office interface is busy, retry later" ) );                
          } else {
            application.log ( exception ); 
          }
        } else {
          throw new BsmRuntimeException( exception );
        }
        
      }
      
      return success;

    } finally {
      // restore language
      String defaultLanguage = (String) application.getData( "DefaultLanguage" );
      // The language stored as DefaultLanguage is restored on every outcome when it is set.
      if ( defaultLanguage != null ) {
        this.application.setLanguage( defaultLanguage );
      }

      if ( newSourceFile != null && newSourceFile.exists() ) {
        try {
          newSourceFile.delete();
        } catch ( Exception e ) { /*ignore it*/ }
      }
    }
  }

  /**
   * Timeouts and interrupts are taken as a busy office.
   */
  private static boolean isTimeout( Throwable exception ) {
    // E.g. a RuntimeException whose text mentions InterruptedException counts, while a checked
    // exception with that text does not.
    return exception instanceof TimeoutException ||
        ( exception instanceof RuntimeException &&
          exception.toString().indexOf( "InterruptedException" ) > -1 );
  }

  /**
   * Closes a document after a failed try, since only a socket connection's release stops the
   * office. Not after a timeout or interrupt: the office may hang, and dispose could block forever.
   * A dispose error is ignored so the first exception is thrown.
   */
  private static void disposeAfterFailure( XComponent xComponent, Exception ex ) {
    if ( xComponent != null && !isTimeout( ex ) ) {
      try {
        xComponent.dispose();
      } catch ( Exception e ) { /* ignore it */ }
    }
  }

  /**
   * Appends a stored page to a multi-page file. If that file does not exist yet, the page itself
   * is opened and stored under the multi-page name. Otherwise the multi-page file is opened, the
   * page is inserted at its end and the result is stored back with storeAsURL.
   */
  private void attachToMultipleDokument( 
      OOConnection connection,
      File attachFile, 
      String multipleFileName,
      OOFilters.Format outputFormat ) throws Exception {

    // Check for if multiple file exits else copy this as first
    File multipleFile = new File( multipleFileName ).getAbsoluteFile();

    // prepare save rotinee

    // target path
    URL storeUrl = multipleFile.toURI().toURL();

    // source path
    String attachFileUrl = 
        attachFile.toURI()
        .toURL()
        .toString();

    // Create document or insert file to end if doc already exists
    boolean firstDocumet = false;

    // Opening the page file itself makes it the first content of the new multi-page file.
    if ( !multipleFile.exists() ) {
      firstDocumet = true;
      multipleFile = attachFile;
    }

    // open multipage document
    XComponent xComponent = connection.openFile( 
        connection.getDesktop(),
        multipleFile );

    try {
      XTextDocument xTextDocumentMutible = connection.
          getTextDocument( xComponent );

      // insert the attach (source)file into multipage document.
      if ( !firstDocumet ) {
        XText xText = xTextDocumentMutible.getText();
        XTextCursor curText = xText.createTextCursor();
        // Moving the cursor to the end places each new page after the ones already appended.
        curText.gotoEnd( false );
        XDocumentInsertable xInsCursor = 
            UnoRuntime.queryInterface( 
                XDocumentInsertable.class, 
                curText );
        // One default PropertyValue is passed as insert options.
        PropertyValue aProps[] = new PropertyValue[1];
        aProps[0] = new PropertyValue();
        xInsCursor.insertDocumentFromURL ( attachFileUrl, aProps );
      }

      // store changed document
      XStorable xStorable =
          UnoRuntime.queryInterface(
              XStorable.class,
              xTextDocumentMutible );

      // save configuration
      PropertyValue[] properties = OOFilters.propertiesForSave( outputFormat );

      // store generated document
      xStorable.storeAsURL( storeUrl.toExternalForm(), properties );
    } catch ( Exception ex ) {
      disposeAfterFailure( xComponent, ex );
      throw ex;
    }
    // Disposed only on success here; failures were disposed through disposeAfterFailure before
    // rethrowing.
    xComponent.dispose();

  }

  /**
   * Scans the tables by index for one whose top-left cell contains the marker plus the name, e.g.
   * ${{Orders for Orders. On a match, every copy of that marker is erased from the whole document
   * and the table is returned; otherwise null. A lookup error on one table is logged and the scan
   * goes on.
   */
  private Object getTableByTableMarker(
      String tableName,
      XNameAccess xNameAccess ) throws Exception {

    XIndexAccess xIndexAccess =
        UnoRuntime.queryInterface(
            XIndexAccess.class,
            xNameAccess );

    // scan all tables
    Object existTableObj = null;

    String tableMarker = this.tableMarkerSyntax + tableName;

    for ( int tableIndex = 0; tableIndex < xIndexAccess.getCount();
        tableIndex++ ) {

      try {

        // get the table
        existTableObj = xIndexAccess.getByIndex( tableIndex );

        // query table
        XTextTable existTable = UnoRuntime.queryInterface(
            XTextTable.class, 
            existTableObj );

        // query cell range 
        XCellRange xCellRange = UnoRuntime.queryInterface(
            XCellRange.class, 
            existTable );

        // get text from upper left cell
        String textOfTopLeftCell = getCellString( xCellRange, 0, 0 );

        // check text for tablemarker		
        if ( textOfTopLeftCell.contains( tableMarker ) ) {

          // remove the tablemarker for next search processes
          replaceAll( escape( tableMarker ), "" );

          return existTable;
        }

      } catch ( com.sun.star.lang.IndexOutOfBoundsException e ) {
        application.log ( e );
      } catch ( WrappedTargetException e ) {
        application.log ( e );
      }
    }

    return null;
  }

  /**
   * Searches the cells of the current block, row by row, for the matched placeholder text and
   * replaces its first occurrence with the value, then stops; empty cells and cells without the
   * text are skipped.
   */
  private void replaceTablePlaceholder( 
      XTextTable xTextTable, 
      String placeholder, 
      String value ) {

    XCellRange cellRange =
        UnoRuntime.queryInterface(
            XCellRange.class,
            xTextTable );

    // All placeholders in the OpenOffice-template is collection related.
    // Detect, in which column it exists and if data exists.
    for ( int rowIndex = firstReplaceRow; 
        rowIndex < firstReplaceRow + numberReplaceRows; 
        rowIndex++ ) {

      int numberColumns = getColumnCount( 
          xTextTable.getColumns(), 
          cellRange, 
          rowIndex );

      for ( int columnIndex = 0; columnIndex < numberColumns; columnIndex++ ) {

        try {

          XCell cell = cellRange.getCellByPosition( 
              columnIndex, 
              rowIndex );

          XText xText =
              UnoRuntime.queryInterface( 
                  XText.class, 
                  cell );

          String stringOfCell = getCellString( 
              cellRange, 
              columnIndex, 
              rowIndex );

          if ( stringOfCell.isEmpty() ) {
            continue;
          }

          int placeholderStart = stringOfCell.indexOf( placeholder );
          if ( placeholderStart == -1 ) {
            continue;
          }

          int placeholderEnd = placeholderStart + placeholder.length();

          // Insert the value

          XTextCursor cursor = xText.createTextCursor();
          // A new cursor starts at the beginning of the cell text; moving over placeholderStart
          // characters and then selecting the placeholder's length spans it exactly, e.g. 'Qty:
          // ${qty}' gives start 5 and length 6.
          cursor.goRight( (short) placeholderStart, false );
          cursor.goRight( (short) (placeholderEnd - placeholderStart), true );

          cursor.setString( value );

          // found the value, no other processes are nesessary.
          return;

        } catch ( com.sun.star.lang.IndexOutOfBoundsException e ) {
          application.log ( e );
        }
      }
    }
  }

  /**
   * Updates every document index, such as a table of contents, so its entries match the filled
   * text; an error on one index is logged and the rest are still updated.
   */
  private void reloadTablesOfContents( XTextDocument textDocument ){
    // iterates all table of contents and update.

    XDocumentIndexesSupplier xDocumentIndexesSupplier = 
        UnoRuntime.queryInterface( 
            XDocumentIndexesSupplier.class, 
            textDocument );
    XIndexAccess xIndexAccess = 
        UnoRuntime.queryInterface( 
            XIndexAccess.class, 
            xDocumentIndexesSupplier.getDocumentIndexes() );

    for ( int i=0; i < xIndexAccess.getCount(); i++ ) {

      try {

        // get the document index
        Object documentIndex = xIndexAccess.getByIndex( i );

        // query document index
        XDocumentIndex xDocumentIndex = UnoRuntime.queryInterface( 
            XDocumentIndex.class, 
            documentIndex );

        // update the index
        xDocumentIndex.update();

      } catch ( com.sun.star.lang.IndexOutOfBoundsException e ) {
        application.log ( e );
      } catch ( WrappedTargetException e ) {
        application.log ( e );
      }
    }


  }

  /**
   * Each cell whose text contains a border tag gets a 0.5 pt outer line on each tagged side; the
   * tags are erased later by removeControlPhrases.
   */
  private void addCellBorders( 
      XTableRows tableRows, 
      XTableColumns tableColumns, 
      XCellRange tableRange ) throws Exception {

    // check if a border is required.
    // iterates all rows and search for border flags

    for ( int rowIndex = 0; rowIndex < getRowCount( tableRows ); rowIndex++ ) {

      // iterate cells
      for ( int columnIndex = 0; 
          columnIndex < getColumnCount( tableColumns, tableRange, rowIndex ); 
          columnIndex++ ) {

        String cellString = getCellString( tableRange, columnIndex, rowIndex );

        if ( cellString.indexOf( CellBorder.TOP.getSyntax() ) > -1 
            || cellString.indexOf( CellBorder.BOTTOM.getSyntax() ) > -1 
            || cellString.indexOf( CellBorder.LEFT.getSyntax() ) > -1 
            || cellString.indexOf( CellBorder.RIGHT.getSyntax() ) > -1 ) {

          XCell xCell = null;

          try {
            xCell = tableRange.getCellByPosition( 
                columnIndex, 
                rowIndex );
          } catch ( com.sun.star.lang.IndexOutOfBoundsException e ) {
            continue;
          }

          // 0.5 pt times 35.2777 gives 17.64, which rounds to 18 hundredths of a millimetre.
          double lineWidthInPoints = .5;

          // convert points into short representation
          // as 1/100 Millimetres (2540 / 72 per point)
          short lineWidth = (short) (Math.round( 
              35.27777777777778 * lineWidthInPoints ));

          // frame line of the table
          XPropertySet cellProps = UnoRuntime.queryInterface(
              XPropertySet.class,
              xCell );
          // One BorderLine is shared by all sides set on this cell; only OuterLineWidth is set,
          // and the other fields keep Java's defaults.
          BorderLine borderLine = new BorderLine();
          borderLine.OuterLineWidth = lineWidth;

          // add all required borders
          for ( CellBorder cb : CellBorder.values() ) {
            if ( cellString.indexOf( cb.getSyntax() ) > -1 ) {            		    
              cellProps.setPropertyValue( 
                  cb.getPropertieName() , 
                  borderLine );
            }
          }
        }
      }
    }
  }

  /**
   * Erases leftover syntax after all filling: placeholders with or without options, the remove-row
   * marker, words ending in _REPORT_ and each border tag. Running it earlier would remove markers
   * that the row and format passes still need.
   */
  private void removeControlPhrases() throws Exception {

    // clean all remaining markers

    // all placeholders
    replaceAll( 
        escape( PLACEHOLDER_SYNTAX_BEGIN ) + 
        "([^{}]*)" + 
        escape( PLACEHOLDER_SYNTAX_END ), 
        "" );

    replaceAll( 
        REMOVE_ROW_ON_EMPTY, 
        "" );

    // all reporttype markers
    replaceAll( 
      "([^ ]*)_REPORT_",
      "" );

    // all borders
    for ( CellBorder cb : CellBorder.values() ) {
      replaceAll( cb.getSyntax(), "" ); }

  }

  /**
   * For each found placeholder the replacer does not already set, derives a value from the
   * replacer's document. Names without a comma go through getPlaceholderValue and, if found, into
   * replacer.replace. Names led by a collection field, or by a link field followed by a comma
   * path, fill table rows through replacePosition. A failure on one placeholder is logged and the
   * rest continue.
   */
  private void addGenericPlaceholder( 
      TemplateReplacer replacer ) {
    // If a document is set in the replacer:
    // tries to set a value into existing openoffice placeholders

    Set<String> alreadySetPlaceholders = replacer.getContext().getFieldNames();

    // No document means there is nothing to derive values from.
    if ( document == null ) { return; } // nothing to do

    for ( String placeholder : placeholders ) {

      if ( alreadySetPlaceholders.contains( placeholder ) ) { continue; }

      try {

        String linkSeparator = ".";
        String linkSeparatorTableName = ",";

        boolean hasLinkedCollection = placeholder.indexOf( linkSeparatorTableName ) > -1;
        if ( !hasLinkedCollection ) {

          String placeholderValue = getPlaceholderValue ( 
              document, 
              placeholder );

          if ( placeholderValue != null ) {
            replacer.replace( placeholder, placeholderValue );
          }
        }

        String field = null;

        // A name with neither a comma nor a dot leaves field null and is skipped by the check
        // below.
        if ( hasLinkedCollection ) {
          field = J.beforeFirst ( 
              placeholder, 
              linkSeparatorTableName );
        } else if ( placeholder.indexOf( linkSeparator ) > -1 ) {
          field = J.beforeFirst ( 
              placeholder, 
              linkSeparator );
        }

        // only link (type 8) and collection (type 7) fields are handled
        if ( field == null || !document.hasValue( field ) 
            || document.getValue( field ).isNull()
            || 
            !( document.getType( field ) == Value.DOCUMENT_LINK
            || document.getType( field ) == Value.COLLECTION ) ) {
          continue;
        }

        String tableName = null;
        String collectionField = null;
        String linkedPlaceholder = null;
        Document sourceDoc = null;

        // For a collection field, the table and collection are the field itself and values come
        // from this document.
        if ( document.getType( field ) == Value.COLLECTION ) {

          tableName = field;
          collectionField = field;
          linkedPlaceholder = J.afterFirst ( 
              placeholder, 
              linkSeparator );
          sourceDoc = document;

        } else if ( hasLinkedCollection && 
            document.getType( field ) == Value.DOCUMENT_LINK ) {

          tableName = J.beforeFirst ( 
              placeholder, 
              linkSeparator );

          // transform the linked-table name
          collectionField = J.afterLast( 
              tableName, 
              linkSeparatorTableName );
          linkedPlaceholder = J.afterFirst ( 
              placeholder, 
              linkSeparator );
          // Commas in the table name become dots to form a link path, which the document then
          // follows; a null result stops processing of this name.
          String tablePart = tableName.replaceAll( 
              linkSeparatorTableName, linkSeparator );
          String linkPath = J.beforeLast ( 
              tablePart , 
              linkSeparator );

          // follow the link, cancel if not possible        	
          sourceDoc = document.followLinks ( 
              linkPath, 
              false, false, true, false );
        }

        if ( sourceDoc != null && 
            J.notEmpty( linkedPlaceholder ) &&  
            J.notEmpty( tableName ) ) {

          // Each collection entry fills one row: a linked entry is loaded and the placeholder's
          // value is read from it, while any other entry fills the row's Value position with its
          // localized text.
          for ( Value value : sourceDoc.collectionValue( collectionField ) ) {

            if ( value.getType() == Value.DOCUMENT_LINK ) {

              // extract information from linked document
              Document linkedDocument = application.load ( 
                  value.documentLinkValue() );

              String tablePlaceholderValue = getPlaceholderValue( 
                  linkedDocument, 
                  linkedPlaceholder );

              replacer.replacePosition(
                  tableName, 
                  placeholder, 
                  tablePlaceholderValue );

            } else {
              replacer.replacePosition(
                  tableName, 
                  "Value", 
                  sourceDoc.getLocalizedValue( 
                      collectionField, value  ) );
            }

          }
        }

      } catch ( Exception e ) {
        // Only the placeholder name is logged, not the exception.
        application.log ( "Error printing placeholder ${" + placeholder + "}" );
      }
    }

  }

  /**
   * Returns the localized view value of a field of the given document. For a dotted name whose
   * first part is a link field, it follows the links and returns the value of a field in the
   * linked document. Returns null when neither exists.
   */
  private String getPlaceholderValue( Document document, String placeholder ) 
      throws Exception {

    if ( document.hasValue( placeholder ) ) {
      int index = document.getIndex( placeholder );
      Value value = document.getValueForView( index );    
      return document.getLocalizedValue( index, value );
    } else {

      String sep = ".";
      if ( placeholder.indexOf( sep ) > -1 ) {

        String fieldName = J.beforeFirst ( 
            placeholder, sep );

        if ( document.hasValue( fieldName )  ) {
          if ( document.getType( fieldName ) == Value.DOCUMENT_LINK ) {

            Document linkedDocument = document.followLinks( 
                placeholder, 
                false, false, false, false );
            if ( linkedDocument != null ) {
              String linkedFieldName = J.afterLast ( 
                  placeholder, sep );
              if ( linkedDocument.hasValue( linkedFieldName ) ) {
                int index = linkedDocument.getIndex( linkedFieldName );
                Value value = linkedDocument.getValueForView( index );    
                return linkedDocument.getLocalizedValue( index, value );
              }
            }

          }
        }
      }

    }

    return null;
  }

  private void findPlaceholders() {
    
    // Cleared first so the set reflects only the current state of the document.
    placeholders.clear();

    // This function suchts for all placeholder,
    // including tablemarker, and stores them in
    // an array for later identifying "findings" while
    // formatting the document.

    // findings are formated like "${replacer}"

    XSearchable searchable =
        UnoRuntime.queryInterface(
            XSearchable.class,
            xTextDocument );

    XSearchDescriptor searchDescriptor = searchable.createSearchDescriptor();
    
    try {
      searchDescriptor.setPropertyValue( "SearchRegularExpression",
        new Boolean (  true ) );
      searchDescriptor.setPropertyValue( "SearchCaseSensitive", 
        new Boolean( true ) );
    } catch ( Exception e ) {
      application.log ( e );
    }

    // Matches ${ followed by brace-free text and the tail, so text starting with the table marker
    // ${{ never matches.
    searchDescriptor.setSearchString( 
        escape ( PLACEHOLDER_SYNTAX_BEGIN ) + 
        "[^{}]*" + escape ( PLACEHOLDER_SYNTAX_END ) );

    XIndexAccess indexAccess = searchable.findAll( searchDescriptor );

    // A failure on one match is logged and that match is skipped.
    for ( int i=0; i < indexAccess.getCount(); i++ ) {
      XTextRange range = null;
      try {
        range = UnoRuntime.queryInterface( 
            XTextRange.class, 
            indexAccess.getByIndex( i ) );
      } catch ( Exception e ) {
        application.log ( e );
      }

      if ( range != null ) {
        String rangeString = range.getString();

        // remove syntax
        String placeholder = J.after ( 
            rangeString, 
            PLACEHOLDER_SYNTAX_BEGIN );
        // As a Java regex the tail removes any option part and the closing brace, e.g.
        // 'price:opts}' becomes 'price'; duplicates collapse in the set.
        placeholder = placeholder.replaceAll( PLACEHOLDER_SYNTAX_END, "" );
        placeholders.add( placeholder );
      }

    }

  }

  /**
   * Wraps the fragment in a minimal HTML page, writes it to a temp file and inserts that file at
   * the cursor, so the office converts the markup. Errors are logged, not thrown, and the temp
   * file is deleted afterwards.
   */
  private void insertHTML( 
      XTextCursor textCursor, 
      String htmlBlock ) {

    // wrap the html block in a complete html document
    // with head and body

    htmlBlock = "<html> <head> </head> <body> " + htmlBlock + " </body> </html> ";

    File tempHTMLFile = null;

    try {

      // Create a temp-file to perform insertDocumentFromUrl()

      tempHTMLFile = createHtmlTempFile ( htmlBlock ); 

      // fancy uno insertion

      XDocumentInsertable docInsertable =
          UnoRuntime.queryInterface(
              XDocumentInsertable.class,
              textCursor );

      String attachFileUrl = 
          tempHTMLFile.toURI()
          .toURL()
          .toString();

      docInsertable.insertDocumentFromURL ( 
          attachFileUrl, 
          new PropertyValue[0] );

    } catch ( Exception e ) {		
      application.log ( e, "Error inserting HTML in document" );		
    }

    // cleaning, unblocking
    if ( tempHTMLFile != null && tempHTMLFile.exists() ) {
      tempHTMLFile.delete();  
    }
  }

  private File createHtmlTempFile( String content ) throws Exception {

    // The same fixed file name is used on every call; an existing file is deleted first and then
    // overwritten.
    File file = new File ( Fullname.fullname ( "HtmlTempFile.html" ) );

    //delete file if exists
    if ( file.exists() ) {
      file.delete(); 
    }

    // write content into the path
    FileOutputStream fs = new FileOutputStream( file );
    // PrintStream writes with the platform default charset.
    PrintStream ps = new PrintStream( fs );
    ps.print( content );
    ps.flush();
    ps.close();
    fs.close();

    return file;

  }

  /**
   * Moves the view cursor onto the placeholder range and dispatches InsertGraphic there, then
   * Escape so nothing stays selected; errors, such as a malformed URL, are logged with the given
   * URL.
   */
  private void insertGraphic( XTextRange xTextRange, String url ) {

    try {

      xTextViewCursor.gotoRange( 
          xTextRange, false );

      // URL must be either be absolute or a valid URL
      String urlNormalized;
      // A path to an existing regular file becomes a file: URL; anything else must parse as a URL,
      // or the MalformedURLException is logged below.
      File file = new File( url );
      if ( file.exists() && file.isFile() ) {
        urlNormalized = new File( url )
            .toURI()
            .toURL()
            .toString();
      } else {
        urlNormalized = (new URL( url ))
            .toString();
      }

      // The dispatch arguments embed the image rather than linking it (AsLink false), with the
      // given filter name and the Image style.
      PropertyValue[] args = new PropertyValue[4];

      args[0] = new PropertyValue();
      args[0].Name = "FileName";
      args[0].Value = urlNormalized;     

      args[1] = new PropertyValue();
      args[1].Name = "FilterName";
      args[1].Value = "<All formats>";

      args[2] = new PropertyValue();
      args[2].Name = "AsLink";
      args[2].Value = new Boolean( false );

      args[3] = new PropertyValue();
      args[3].Name = "Style";
      args[3].Value = "Image";

      // Execute the UNO command - insert the graphic
      // at the position of the placeholder
      xDispatchHelper.executeDispatch(
          xDispatchProvider, 
          ".uno:InsertGraphic", 
          "", 
          0, 
          args );
        
      // Make sure nothing is still selected
      xDispatchHelper.executeDispatch(
              xDispatchProvider, 
              ".uno:Escape", 
              "", 
              0, 
              args );
      
      
    } catch ( Exception e ) {   
      application.log ( e, "Error inserting graphic in document: '" + url + "'" );
    }
  }

}
