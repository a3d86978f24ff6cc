/*
 * Static helpers for charts. They fill a chart parameter document's Inputdata from a stored query,
 * derive the chart image's file name and link, and sum a spreadsheet column into a total row. They
 * also sort sheet rows, render worksheets and a caption/value parameter sheet into a
 * DocumentWriter, and rebuild sorting and report-selection collections. The static
 * showParameterInfo flag is the default for every createDefaultParameterInfo call whose document
 * has no ShowParameterInfo value. The worksheet helpers select a named worksheet and restore the
 * previously selected one before returning.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.Reporting;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class ChartUtils implements Reporting {

	public ChartUtils() {
	}

	/**
	 * Finds the IDQLQuery settings document named by the IDQL field and builds a finder from it.
	 * It runs the query with ChartStart/ChartEnd inputs and appends the results to Inputdata,
	 * discarding duplicates. If the DocumentType field has a Collection property, the query's type
	 * must be in that collection; otherwise an error is shown and nothing is added.
	 */
	public static void addIDQL( Document input ) {
		
		Application application = input.getApplication();

		String queryName = input.stringValue( "IDQL" );

		// A missing or blank IDQL name leaves the document unchanged.
		if ( queryName != null && queryName.trim().length() > 0 ) {
			try {
				Document queryDocument =
					application.getDocument(
							new DocumentLink( "^.|Settings|IDQLQuery|1|" + queryName ) );
				String queryText = queryDocument.stringValue( "Query" );

				try {
					DocumentFinder q = Query.createFromIDQL( queryDocument );
					Map<String, String> defaultInputs = application.createQueryDefaultInputs();
					// Start and End become inputs only when present and non-null; otherwise the
					// map keeps what createQueryDefaultInputs supplied.
					if ( input.hasValue( "Start" ) && ! input.getValue( "Start" ).isNull() ) {
						defaultInputs.put( "ChartStart", input.dateValue( "Start" ).getDateString() );
					}
					if ( input.hasValue( "End" ) && ! input.getValue( "End" ).isNull() ) {
						defaultInputs.put( "ChartEnd", input.dateValue( "End" ).getDateString() );
					}
					q.replaceDefaultParameters ( defaultInputs );
					if ( input.getProperty( "DocumentType", "Collection" ) != null ) {
						String collectionName =
							input.getProperty( "DocumentType", "Collection" ).stringValue();
						ValueList types =
							application.getCollectionManager().getCollection( collectionName );
						// Rejects queries whose result type is not one of the types allowed by the
						// field's collection.
						if ( types.contains( new Value( q.getType() ) ) ) {
							CollectionDocument data = application.performQuery( q );
							input.collectionValue( "Inputdata" ).add(
									data.getCollection(), false, ValueList.DISCARD_DUPLICATE );
						} else {
							application.getCurrentView().showError(
									application.getCaption( "Error", "Cannot add searchresult: wrong documenttype" )
									+ " "
									+ application.getCaption( "Document", q.getType() )
							);
							return;
						}
					} else {
						CollectionDocument data = application.performQuery( q );
						input.collectionValue( "Inputdata" ).add(
								data.getCollection(), false, ValueList.DISCARD_DUPLICATE );
					}
				} catch ( ParseException ex ) {
					application.getCurrentView().showError( "Error",  "Invalid Query" );
				}
			} catch ( Exception ex ) {
				application.log( ex );
			}
		}
	}

	public static String getDefaultImageLink( Document document ) {
		String filename = document.stringValue( "Name" ).replace( ' ', '_' );
		filename = StringUtils.purifyFileName( filename );
		if ( document.getApplication() instanceof Server ) {
			return "file://" + document.getApplication().getUserSubDirectory( "./charts/" )
					+ "/" + document.getType() + "_" + filename + ".jpg";
		}
		return
			FileUtils.getUrlBase(
					document.getApplication(), true
			) +
			"?f=$charts/"  + document.getApplication().getUserDirectoryName()
			+ "/" + document.getType() + "_" + filename + ".jpg"
			+ "_-_-_" + new Date().getTime();
	}

	public static String getDefaultImageFileName( Document document ) {
		return getDefaultImageFileName(
				document.getApplication(),
				new DocumentBasedChartParameters( document ) );
	}

	/**
	 * Uses the same "<documentType>_<name>.jpg" scheme as getDefaultImageLink, under the user's
	 * charts subdirectory, taken from ChartParameters.
	 */
	public static String getDefaultImageFileName(
			Application application, ChartParameters chartParameters )
	{
		String filename = chartParameters.getName().replace( ' ', '_' );
		filename = StringUtils.purifyFileName( filename );
		String path = application.getUserSubDirectory( "./charts/" );
		return
			path + "/" + chartParameters.getDocumentType() + "_" + filename + ".jpg";
	}

	/**
	 * Sums the field's column from row 1 up to, but excluding, maxLine, and writes the total at
	 * maxLine. Row 0 is treated as the header, and null cells add nothing. With maxY = 5: if
	 * inActualLine is true, rows 1-4 are summed into row 5; if false, rows 1-5 are summed into a
	 * new row 6. It returns true once a sum is written; an unknown field returns the flag
	 * unchanged.
	 */
	public static boolean createSum(
			AbstractChart chart, String field, boolean inActualLine )
	{
		SpreadSheet sheet = chart.getSpreadSheet();

		AbstractChart.Column column = chart.getColumn( field );

		if ( column == null ) {
			return inActualLine;
		}

		int fieldID = column.index;

		int maxLine = sheet.getMaxY();

		if ( ! inActualLine ) {
			maxLine ++;
		}

		double total = 0;
		for ( int i=1; i<maxLine; i++ ) {
			Cell cell = sheet.get( fieldID, i );

			if ( cell != null ) {
				total += cell.getNumber();
			}
		}
		chart.setFieldValue( field, maxLine, total );
		return true;
	}

	/**
	 * Sort worksheet
	 *
	 * @param sheet The spreadsheet
	 * @param sortColumns Number of colums to sort by
	 * @param sortColumn0Also Column 0 is used as a sort key as well
	 * @param sortRow0Also Top line of spreadsheet will be sorted
	 */
	public static void sortWorkSheet(
			SpreadSheet sheet, int sortColumns,
			boolean sortColumn0Also, boolean sortRow0Also )
	{
		// The tree has one TreeMap level per key column except the last, each keyed by the
		// lowercased cell text. The last key maps to a Vector of full rows, so walking the tree in
		// key order gives a case-insensitive ascending sort. Rows with equal keys keep their
		// original order.
		TreeMap sorting = new TreeMap();

		int startY = 1;
		if ( sortRow0Also ) {
			startY = 0;
		}

		int startX = 1;
		if ( sortColumn0Also ) {
			startX = 0;
		}
		// maxX is the last key column. For example, sortColumns = 3 uses columns 1, 2 and 3, or
		// columns 0, 1 and 2 when column 0 is also a key.
		int maxX = sortColumns;
		if ( sortColumn0Also ) {
			maxX --;
		}

		for ( int y=startY; y<=sheet.getMaxY(); y++ ) {
			TreeMap currentMap = sorting;

			for ( int x=startX; x<maxX; x++ ) {
				Cell c = sheet.get( x, y );

				// Empty cells and null strings sort as "", ahead of any text.
				String sortString = "";
				if ( c != null ) {
					sortString = c.getString();
				}

				if ( sortString == null ) {
					sortString = "";
				}

				sortString = sortString.toLowerCase();

				TreeMap nextMap = (TreeMap)currentMap.get( sortString );
				if ( nextMap == null ) {
					nextMap = new TreeMap();
					currentMap.put( sortString, nextMap );
				}
				currentMap = nextMap;
			}

			Cell c = sheet.get( maxX, y );

			String sortString = "";
			if ( c != null ) {
				sortString = c.getString();
			}

			if ( sortString == null ) {
				sortString = "";
			}

			sortString = sortString.toLowerCase();

			Vector rows = (Vector)currentMap.get( sortString );
			if ( rows == null ) {
				rows = new Vector();
				currentMap.put( sortString, rows );
			}

			Vector rowData = new Vector();

			// The whole row up to getMaxX is stored, including non-key columns and null cells, so
			// clearing the sheet loses nothing.
			for ( int i=0; i<=sheet.getMaxX(); i++ ) {
				rowData.addElement( sheet.get( i, y ) );
			}

			rows.addElement( rowData );
		}

		// When row 0 is not sorted, it is captured before the clear and written back in place.
		Vector row0 = null;
		if ( ! sortRow0Also ) {
			row0 = new Vector();
			for ( int i=0; i<=sheet.getMaxX(); i++ ) {
				row0.addElement( sheet.get( i, 0 ) );
			}
		}

		sheet.clear();

		if ( row0 != null ) {
			for ( int i=0; i<row0.size(); i++ ) {
				Cell c = (Cell)row0.elementAt( i );

				if ( c != null ) {
					sheet.set( i, 0, c );
				}
			}
		}

		// With the header restored, the first group must start on the next line. When row 0 is
		// also sorted, the first group starts at getMaxY() of the cleared sheet.
		addRowsToSheetRecursive( sheet, sorting, ! sortRow0Also );
	}

	/**
	 * Walks the tree depth-first in key order and writes each leaf's rows on consecutive lines
	 * starting below the sheet's current last line. Null cells are skipped.
	 */
	private static void addRowsToSheetRecursive(
			SpreadSheet sheet, TreeMap data, boolean appenInNextLine )
	{
		Iterator keys = data.keySet().iterator();
		while ( keys.hasNext() ) {
			Object value = data.get( keys.next() );

			if ( value instanceof TreeMap ) {
				addRowsToSheetRecursive( sheet, (TreeMap)value, appenInNextLine );
			} else {
				Vector rows = (Vector)value;
				int y = sheet.getMaxY();
				if ( appenInNextLine ) {
					y ++;
				}
				for ( int i=0; i<rows.size(); i++ ) {
					Vector row = (Vector)rows.elementAt( i );

					for ( int x=0; x<row.size(); x++ ) {
						Cell c = (Cell)row.elementAt( x );
						if ( c != null ) {
							sheet.set( x, y, c );
						}
					}

					y ++;
				}
			}

			// After the first key, every later group is placed after the last line, so groups
			// never overwrite each other.
			appenInNextLine = true;
		}
	}

	public static void addDefaultParameterInfo(
			AbstractChart chart, DocumentWriter output )
	{
		addDefaultParameterInfo( chart.getParameters(), output );
	}

	/**
	 * Renders the parameter sheet without a border, followed by a spacer.
	 */
	public static void addDefaultParameterInfo(
			Document parameters, DocumentWriter output )
	{
		SpreadSheet spreadSheet = createDefaultParameterInfo( parameters );

		spreadSheet.setWorksheetProperty( "BORDER", "0" );

		output.add( spreadSheet );

		output.add( new DocumentWriter.Space() );
	}

	/**
	 * Adds the given worksheet to the output if it's not empty
	 * @param chart The chart
	 * @param output The output document
	 * @param worksheetHeader Caption of sheet
	 * @param worksheetName Name of sheet
	 * @param sheetHasSumLine Pass true if sheet has a sum line, false otherwise
	 */
	public static void addWorksheetIfNotEmpty(
			AbstractChart chart, DocumentWriter output,
			String worksheetHeader, String worksheetName,
			boolean sheetHasSumLine )
	{
		// The previous selection is saved because the checks below need the named worksheet
		// selected.
		String currentWorkSheet = chart.getSpreadSheet().getCurrentWorksheet();

		chart.getSpreadSheet().selectWorksheet( worksheetName	);

		// With a sum line, the sheet needs more than the header and sum rows (maxY > 1) to count
		// as non-empty. Without one, any row below the header is enough.
		if ( sheetHasSumLine ) {
			if ( chart.getSpreadSheet().getMaxY() > 1 ) {
				addWorksheet(
						chart, output, worksheetHeader, worksheetName );
			}
		} else {
			if ( chart.getSpreadSheet().getMaxY() > 0 ) {
				addWorksheet(
						chart, output, worksheetHeader, worksheetName );
			}
		}

		chart.getSpreadSheet().selectWorksheet( currentWorkSheet );
	}

	/**
	 * Adds an optional bold title of size 4, then the worksheet with border 1, column 0 styled as
	 * the index and row 0 as the heading, then a spacer. The BORDER property stays set on that
	 * worksheet afterwards.
	 */
	public static void addWorksheet(
			AbstractChart chart, DocumentWriter output,
			String worksheetHeader, String worksheetName )
	{
		SpreadSheet spreadSheet = chart.getSpreadSheet();
		String currentWorkSheet = spreadSheet.getCurrentWorksheet();

		spreadSheet.selectWorksheet( worksheetName	);

		if ( worksheetHeader != null && worksheetHeader.length() > 0 ) {
			Text title = new Text( worksheetHeader );
			title.setBold( true );
			title.setSize( 4 );

			output.add( title );
		}

		spreadSheet.setWorksheetProperty( "BORDER", "1" );

		chart.format(
				spreadSheet.selectColumn( 0 ),
				Reporting.DATASTYLE_TABLEINDEX );

		chart.format(
				spreadSheet.selectRow( 0 ),
				Reporting.DATASTYLE_TABLEHEADING );

		output.add( spreadSheet );

		output.add( new DocumentWriter.Space() );

		spreadSheet.selectWorksheet( currentWorkSheet );
	}

	public static SpreadSheet createDefaultParameterInfo( AbstractChart chart ) {
		return createDefaultParameterInfo( chart.getParameters() );
	}

	public static SpreadSheet createDefaultParameterInfo(
			ChartParameters parameters )
	{
		return createDefaultParameterInfo( parameters.getDocument() );
	}

	public static SpreadSheet createDefaultParameterInfo( Document parameters ) {
		return createDefaultParameterInfo(parameters, false);
	}

	/**
	 * Returns an empty borderless sheet unless ShowParameterInfo is true, or is absent while the
	 * static flag is true, or log is requested. Otherwise it fills column 0 with captions and
	 * column 1 with values.
	 */
	public static SpreadSheet createDefaultParameterInfo( Document parameters, boolean log ) {
		SpreadSheet s = new SpreadSheet( parameters.getApplication() );

		if ( ( parameters.hasValue( "ShowParameterInfo" )
				&& parameters.booleanValue( "ShowParameterInfo" ) )
				|| ( ! parameters.hasValue( "ShowParameterInfo" )
						&& showParameterInfo )
						|| log)
		{

			DocumentTemplate template = parameters.getTemplate();
			Application application = parameters.getApplication();

			int row = 0;


			ValueList source = parameters.collectionValue( "Inputdata" );
			StringList sourceString = new StringList( "; " );

			if ( source != null ) {

				// In log mode the source row is a summary rather than a list. For example, three
				// links of types Task, Task and Project give "3 <plural Document caption> (Task,
				// Project)". Row is not advanced, so the first parameter lands on row 1.
				if ( log ) {

					String text = "";
					if(source.size() != 1 ){
						text = application.getCaption("Document.Plural", "Document");
					}else{
						text = application.getCaption("Document", "Document");
					}

					StringList types = new StringList(", ");
					for(Value value : source){
						String type = value.documentLinkValue().getType();
						if(!types.contains(type)){
							types.add(type);
						}
					}

					text += " (" + types.toString() + ")";
					s.set( 0, row, new Cell( application.getCaption( "Chart", "CHART_SOURCE" ) ) );
					s.set( 1, row, new Cell( source.size() + " " + text ) );

				} else {
					for ( int j=0; j<source.size(); j++ ) {
						sourceString.add(
								application.getCaption(
										source.get( j ).documentLinkValue() ) );
					}

					// Non-log mode puts the joined source captions on row 0 and advances row by
					// two. The first parameter then goes on row 3, leaving rows 1 and 2 empty.
					if ( source.size() != 0 ) {
						s.set( 0, row, new Cell( application.getCaption( "Chart", "CHART_SOURCE" ) ) );
						s.set( 1, row, new Cell( sourceString.toString() ) );
						row ++;
						row++;
					}
				}
			}


			for ( int j=0; j<parameters.size(); j++ ) {
				String name = parameters.getName( j );

				// Fields in this list, and any name the template does not know, produce no row.
				if (    name.equals( "Start" )
						|| name.equals( "End" )
						|| name.equals( "Name" )
						|| name.equals( "Inputdata" )
						|| name.equals( "Freetext" )
						|| name.equals( "HoursPerDayDouble" )
						|| name.equals( "Height" )
						|| name.equals( "ChartType" )
						|| name.equals( "DocumentType" )
						|| name.equals( "LineHeight" )
						|| name.equals( "Category" )
						|| name.equals( "Width" )
						|| name.equals( "Generated" )
						|| name.equals( "WithImage" )
						|| name.equals( "ChartPeriod" )
						|| name.equals( "Display" )
						|| name.equals( "IDQL" )
						|| name.equals( "Results" )
						|| name.equals( "ChartAction" )
						|| template.getIndex( name ) == -1 )
				{
					continue;
				}

				Value v = parameters.getValue( j );
				String value = null;

				// 7: collection value, 8: document link
				if ( v.getType() == Value.COLLECTION ) {
					// Collection items are joined with "; ", document links by their caption and
					// other items by their Chart caption.
					ValueList c = v.collectionValue();

					StringList str = new StringList( "; " );

					for ( int k=0; k<c.size(); k++ ) {
						Value cItem = c.get( k );

						if ( cItem.getType() == Value.DOCUMENT_LINK ) {
							str.add(
									application.getCaption( cItem.documentLinkValue() ) );
						} else {
							str.add( application.getCaption( "Chart", cItem.stringValue() ) );
						}
					}
					value = str.toString();
				} else {
					// A scalar value that is a member of the Period collection is captioned under
					// Value.Period; any other value under Chart.
					ValueList periods =
						application.getCollectionManager().getCollection( "Period" );
					if ( periods.contains( new Value( v ) ) ) {
						value = application.getCaption( "Value.Period", v.stringValue() );
					} else {
						value = application.getCaption( "Chart", v.stringValue() );
					}
				}

				// An empty or null caption produces no row.
				if ( value == null || value.length() == 0 ) {
					continue;
				}

				row ++;
				s.set( 0, row, new Cell(
						application.getCaption( "Chart", name ) ) );
				s.set( 1, row, new Cell( value ) );
			}

			// Leaves one empty row between the parameters and the Start, End and Generated rows;
			// the Generated row with the current time is always last.
			row ++;

			if (    parameters.hasValue( "Start" )
					&& parameters.stringValue( "Start" ) != null
					&& ! parameters.stringValue( "Start" ).equals( "" ) )
			{
				s.set( 0, row,
						new Cell( application.getCaption( "Chart", "CHART_BEGIN" ) ) );
				s.set( 1, row, new Cell( parameters.stringValue( "Start" ) ) );
				row ++;
			}

			if (	parameters.hasValue( "End" )
					&& parameters.stringValue( "End" ) != null
					&& ! parameters.stringValue( "End" ).equals( "" ) )
			{
				s.set( 0, row, new Cell( application.getCaption( "Chart", "CHART_END" ) ) );
				s.set( 1, row, new Cell( parameters.stringValue( "End" ) ) );
				row ++;
			}

			s.set( 0, row, new Cell( application.getCaption( "Chart", "Generated" ) ) );
			s.set( 1, row, new Cell( new DateTime().toString() ) );
		}

		s.setWorksheetProperty( "BORDER", "0" );

		return s;
	}

	public static void updateSortableFields(
			Document document ) throws BaseException {
		// document's document type is the chart's document type
		try {
			Application application = document.getApplication();

			String chartDocumentType = document.getType();
			String chartType = document.stringValue( "ChartAction" );

			// Rebuilds the "<documentType>_Sorting" collection from the chart's sortable field
			// names. It is skipped when ChartAction is null or equals "dummy" in any case. The
			// collection is cleared even when the chart reports no sortable fields, leaving it
			// empty.
			if ( chartType != null && ! chartType.toLowerCase().equals( "dummy" ) ) {
				Chart chart =
					ChartRegistry.createChart(
							application, chartDocumentType, chartType );

				Set sortableFields = chart.getSortableFields();

				ValueList sortingOptions =
					application.getCollectionManager().getCollection(
							chartDocumentType + "_Sorting" );

				sortingOptions.clear();

				if ( sortableFields != null ) {
					Iterator i = sortableFields.iterator();

					while ( i.hasNext() ) {
						sortingOptions.add(
								new Value( (String) i.next() ) );
					}
				}
			}
		} catch ( IllegalAccessException ex ) {
			throw new BaseException( ex );
		} catch ( InstantiationException ex ) {
			throw new BaseException( ex );
		} catch ( InvocationTargetException ex ) {
			throw new BaseException( ex );
		} catch ( NoSuchMethodException ex ) {
			throw new BaseException( ex );
		}
	}

	/**
	 * This is a process-wide default; setting it changes the result of every later
	 * createDefaultParameterInfo call whose document lacks ShowParameterInfo.
	 */
	private static boolean showParameterInfo = true;

	public static boolean getShowParameterInfo() {
		return showParameterInfo;
	}

	public static void setShowParameterInfo( boolean showParameterInfo ) {
		ChartUtils.showParameterInfo = showParameterInfo;
	}

	public static ChartParameters createDefaultChartParameters(
			Application application,
			String chartDocumentType,
			String chartName,
			CollectionDocument documents,
			DateTime start, DateTime end )
	{
		// Creates a new chart document of the given type, then sets the action and inputs. Start
		// and end are set only when non-null.
		ChartParameters chartParameters =
			new DocumentBasedChartParameters(
					application.create( chartDocumentType ) );

		chartParameters.setChartAction( chartName );
		chartParameters.addInputs( documents );

		if ( start != null ) {
			chartParameters.setStart( start.getTime() );
		}
		if ( end != null ) {
			chartParameters.setEnd( end.getTime() );
		}

		return chartParameters;
	}

	/**
	 * Publishes the selection names as a temporary collection, binds it to the document property
	 * and to the ReportSelection field if one exists. It then makes the current value valid: a
	 * value not in the list becomes the first entry, or "" when the list is empty. Failures are
	 * logged and shown.
	 */
	public static void loadReportSelection( View view ) {
		Document document = view.getDocument();
		Application application = document.getApplication();

		String chartType = document.stringValue( "ChartAction" );

		try {
			ValueList collection = new ValueList();

			if ( chartType != null ) {
				collection =
					getReportSelection(
							application,
							new DocumentBasedChartParameters( document ),
							chartType, true );
			}

			// The collection is registered under its name before the field component is pointed at
			// it.
			String collectionName = view.createTemporaryCollection( "ReportSelection" );
			document.setProperty( "ReportSelection", "Collection", new Value( collectionName ) );
			application.getCollectionManager().put( collectionName, collection );

			if ( view.get( "ReportSelection" ) != null ) {
				((FieldComponent)view.get( "ReportSelection" )).setCollection( collectionName );
			}

			Value currentSelection = document.getValue( "ReportSelection" );

			// A null current selection is left as it is.
			if ( ! currentSelection.isNull() ) {
				if ( ! collection.contains( currentSelection ) ) {
					if ( collection.size() > 0 ) {
						document.setValue( "ReportSelection", collection.get( 0 ) );
					} else {
						document.setValue( "ReportSelection", "" );
					}
				}
			}
		} catch ( Exception ex ) {
			application.log( ex );
			application.show( ex );
		}
	}

	/**
	 * Returns names only for a ReportBasedChart; any other chart yields an empty list. Names come
	 * from persisted selections for the chart's document types. When newSelection is true and none
	 * of them is new, the default selection name is appended in brackets. Exceptions from chart
	 * creation or the persister propagate.
	 */
	public static ValueList getReportSelection(
			Application application,
			ChartParameters parameters, String chartName, boolean newSelection ) throws Exception
	{
		ValueList reportSelections = new ValueList();

		Chart chart =
			ChartRegistry.createChart(
					application, parameters.getDocumentType(), chartName );

		if ( chart instanceof ReportBasedChart ) {
			ReportBasedChart reportBasedChart = (ReportBasedChart)chart;

			ReportSelectionPersister persister =
				application.getComponentOfType( ReportSelectionPersister.class );
			List selectionList =
				persister.findSelections(
						new HashSet( reportBasedChart.getDocumentTypes( parameters ) ) );

			boolean hasNewSelection = false;
			for ( Iterator i = selectionList.iterator(); i.hasNext(); ) {
				ReportSelection selection = (ReportSelection)i.next();
				reportSelections.add( new Value( selection.getName() ) );
				if ( selection.isNew() ) {
					hasNewSelection = true;
				}
			}

			if ( newSelection && ! hasNewSelection ) {
				reportSelections.add(
						new Value( "[" +
								DefaultReportSelection.getDefaultSelectionName().toString( application ) +
						"]" ) );
			}
		}

		return reportSelections;
	}}
