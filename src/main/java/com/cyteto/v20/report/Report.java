/*
 * Renders a list of documents through a report definition: every document becomes a Row of
 * ReportCells, aggregators sum the rows per group and overall, and subclasses turn the collected
 * data into a concrete file format through the abstract print hooks. The constructor resolves the
 * template, parses the definition, registers the report periods and builds one chained Aggregator
 * per group column. generateImpl calls generateInit to create the writer, load the header and
 * footer blocks and open the document. It then calls generateMain, which uses sort to build the
 * rows, collects cells, sub-totals and totals into a StandardReportData, and passes it to
 * printData for paging. generateExit closes everything. The static createReport and perform
 * methods pick a subclass from the OutputFormat and wrap the generated files in a view, while
 * figuresTimestamp and the two format caches are shared by all cells of a run.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.sql.EarlyLoadTemplate;
import com.cyteto.v20.document.CircleException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.SimpleFieldPath;
import com.cyteto.v20.figures.BulkKey;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.Context;
import com.cyteto.v20.format.block.ViewBasedBlock;
import com.cyteto.v20.format.block.ViewBasedBlockDefinition;
import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.gui.gui5.NiceUidRef;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.openoffice.report.OpenOfficeReport;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.chart.ChartReport;
import com.cyteto.v20.report.chart.gui5.DashboardReport;
import com.cyteto.v20.report.data.DataCell;
import com.cyteto.v20.report.data.DataGroup;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.GroupFactory;
import com.cyteto.v20.report.data.impl.CompoundDataGroup;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.data.impl.HeaderCell;
import com.cyteto.v20.report.data.impl.IndexCell;
import com.cyteto.v20.report.data.impl.SimpleDataGroup;
import com.cyteto.v20.report.data.impl.StandardReportData;
import com.cyteto.v20.report.data.impl.SubTotalCell;
import com.cyteto.v20.report.data.impl.TotalCell;
import com.cyteto.v20.report.data.impl.ValueCell;
import com.cyteto.v20.report.definition.IntervalColumn;
import com.cyteto.v20.report.list.ListReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.stream.FileStream;
import com.cyteto.v20.report.stream.InMemoryStream;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.report.stream.Stream;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.collections.Dependency;
import com.cyteto.v20.util.collections.TopologicalSort;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A Report is an object for data rendering and exporting.
 * 
 */
public abstract class Report implements Reporting, GroupFactory, Serializable {

	private static final long serialVersionUID = 1L;

	// internal instance variables

	protected transient Application application;
	/**
	 * Comes from the definition or, when the definition names none, is looked up from its
	 * datastore, document type and the documents; every cell resolves its target field against it.
	 */
	protected DocumentTemplate template;
	/**
	 * The input of the report; sort tries to create one Row per entry and skips documents that
	 * raise DataNotFoundException.
	 */
	protected DocumentList documents;
	protected ReportDefinition definition;
	/**
	 * Created anew by each generateInit; generateExit returns its fileset as the result of the
	 * run.
	 */
	protected ReportWriter out;
	/**
	 * Read only by moreRows; generateMain counts printed documents in a local variable of the same
	 * name, not in this field.
	 */
	private int currentDocumentIndex;
	/**
	 * Holds one aggregator per group column, in column order, and each one after the first gets
	 * its predecessor as parent, so a later index is a deeper group level. getSubTotal,
	 * finishGroup and createSubGroupFor all use these positions as group ids.
	 */
	protected List< Aggregator > aggregators = new ArrayList< Aggregator >();
	/**
	 * Set only when the definition has totals and there is at least one document; when null,
	 * generateMain prints no grand total row.
	 */
	protected Aggregator totalAggregator;
	private Block pageHeader;
	private Block pageFooter;
	private Block reportHeader;
	private Block reportFooter;
	protected Context context;
	/**
	 * Position of the first column whose chart index is 1, or -1 when there is none; with -1 every
	 * row's index value is its running document number instead.
	 */
	protected int indexColumn = -1;
	/**
	 * Stays null when no column is a chart discriminator, and the loop in generateMain tests for
	 * that before reading it.
	 */
	private List<Integer> discriminatorColumns;
	/**
	 * Earliest timestamp among all evaluated dated values; generateMain resets it to null before
	 * sort fills it again, and createResultView shows it when it is set.
	 */
	private Date figuresTimestamp;
	/**
	 * Filled on first use by getGlobalVariables and then kept, so later changes to the application
	 * values are not seen by this report.
	 */
	private Map< String, Value > globalVariables;
	/**
	 * Captured by keepEarlyLoadTemplate from the first document and relinked to every document by
	 * restoreEarlyLoadTemplate.
	 */
	private EarlyLoadTemplate earlyLoadTemplate;
	/**
	 * Shared by all instances; SimpleDateFormat keeps mutable state, so getFilePrefix formats only
	 * while holding its lock.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss" );
	/**
	 * Read from VisualConfig at the start of every generateMain run.
	 */
	private boolean hideRowsWhereAllCellsAccessDenied;
	/**
	 * Transient, so after deserialization getCollator builds it again for the application locale.
	 */
	private transient Collator collator;
	/**
	 * Report currency resolved in the constructor; convertToReportCurrency converts money values
	 * of documents with another currency to it.
	 */
	private String currency;

	/**
	 * Passed to every createFormattedValue call, so all cells of this report share the number
	 * formats cached under the same key.
	 */
	protected Map< String, NumberFormat > numberFormatCache
		= new HashMap< String, NumberFormat >();

	protected Map< String, DateFormat > dateFormatCache
		= new HashMap< String, DateFormat >();

	
	/**
	 * Chooses the subclass in createReport and the result view in createResultView; with LIST,
	 * generateMain adds no column header row.
	 */
	private OutputFormat outputFormat;
	
	// constructors
	
	
	public Report() {
		
	}
	
	
	
	/**
	 * Requires non-null application and definition, since both are used at once. The steps run in
	 * a fixed order: the currency and the template come first, then the definition is parsed, and
	 * only after that are its columns read for periods, group columns and chart roles.
	 */
	public Report(
			Application application,
			DocumentList documents,
			ReportDefinition definition,
			OutputFormat outputFormat )
		throws ParseException {
		
		this.application = application;
		this.documents = documents;
		this.definition = definition;
		this.outputFormat = outputFormat;

		// The currency the definition names, resolved through MoneyField; it is compared with each
		// money field's document currency when cells are built.
		currency = MoneyField.getCurrency( application, definition.getCurrency() );
		template = definition.getTemplate();
		if( template == null ) {
			template = ReportUtils.findTemplate(
					application, definition.getDatastore(), definition.getDocumentType(), documents );
		}

		// Parsed here, before the column loops below read time periods, group flags and chart
		// settings, and long before any expression is evaluated.
		definition.parseAll( application );
		// Each interval column adds its time period to the transaction's ReportPeriods, and
		// afterwards one extra period spanning all of them is added.
		ReportPeriods reportPeriods = ReportPeriods.getInstance( application.currentTransaction(), true );
		// TODO clear chart settings
		
		DateTime min = null;
		DateTime max = null;
		// Tracks the earliest start and the latest end over all interval columns. With one column
		// covering January to March and another covering February to June, min ends at the January
		// start, max at the June end, and a third period for January to June is added after the
		// loop.
		for( int i = 0; i  < definition.size(); i++ ) {
			ReportColumn column = definition.get( i );
			if( column instanceof IntervalColumn ) {
				TimePeriod timePeriod = ((IntervalColumn) column).getTimePeriod();
				
				if( min == null || timePeriod.getStart().compare( min ) < 0 ) {
					min = timePeriod.getStart();
				}
				if( max == null || timePeriod.getEnd().compare( max ) > 0 ) {
					max = timePeriod.getEnd();
				}
				reportPeriods.add( timePeriod );
			}
			
		}
		// Both are set together by the first interval column, so this only skips the spanning
		// period when the definition has no interval column at all.
		if( min != null && max != null ) {
			reportPeriods.add(
					new TimePeriod( min, max ) );			
		}
		
		// When the definition has no totals, or there are no documents, aggregators stays empty
		// and totalAggregator null, so generateMain uses a flat SimpleDataGroup and prints neither
		// sub-totals nor totals.
		if( definition.hasTotals() && documents.size() > 0 ) {
			totalAggregator = new Aggregator( application, null, definition );
			for( int i = 0; i < definition.size(); i++ ) {
				if( definition.get( i ).getGroup() ) {
					boolean pageBreak = definition.get( i ).getPageBreak();
					// With group columns at positions 1 and 4, aggregators[0] is built for column
					// 1 with no parent, and aggregators[1] for column 4 with aggregators[0] as
					// parent.
					if( aggregators.size() == 0 ) {
						aggregators.add( 
								new Aggregator( application, null, definition, i, pageBreak ) );						
					}
					else {
						aggregators.add( 
								new Aggregator(
										application,
										aggregators.get( aggregators.size() - 1 ),
										definition,
										i,
										pageBreak ) );
					}
				}
			}
		}
		
		// Context entries for formatting, filled from the definition name and the current user;
		// created and formatted both get the time at construction.
		context = new Context();
		context.put( "document.title", definition.getName() );
		context.put( "document.author", application.getUser().getName() );
		context.put( "document.created", new DateTime().getDateTimeString() );
		context.put( "document.formatted", new DateTime().getDateTimeString() );
		
		// The index column is only set by the first column with chart index 1, while every chart
		// discriminator column is collected in order.
		for( int i = 0; i < definition.size(); i++ ) {

			if( definition.get( i ).getChartIndex() == 1 && indexColumn == -1 ) {
				indexColumn = i;
			}
			if( definition.get( i ).isChartDiscriminator() ) {
				if( discriminatorColumns == null ) {
					discriminatorColumns = new ArrayList<>();					
				}
				discriminatorColumns.add( new Integer( i ) );
			}
		}
		
	}
	
	
	
	// public API
	
	
	
	public Collator getCollator() {
		// Created lazily for the application locale, so a call before application is set, or after
		// deserialization without resetApplication, fails on the null application.
		if( collator == null ) {
			collator = Collator.getInstance( application.getLocale() );
		}
		return collator;
	}
	

	
	/**
	 * Gets the reports title.
	 */
	public String getTitle() {
		return definition.getTitle( application );
	}



	/**
	 * Sets the reports title.
	 */
	public void setTitle( String title ) {
		definition.setTitle( title );
	}



	/**
	 * Generates the report into the given path, using the current client and user.
	 * 
	 * @throws IOException
	 */
	public Fileset generate( String path )
		throws ApplicationException, IOException {
		
		// Passes the current client and user ids, which the overload below does not use;
		// subclasses may override it.
		return generate( path, application.getClientId(), application.getUserId() );
	}

	
	
	/**
	 * Generates the report into the given path. Client and user id are not
	 * used in the base implementation.
	 * 
	 * @throws IOException
	 */
	public Fileset generate( String path, String clientId, int userId )
		throws ApplicationException, IOException {
		
		return generateImpl( path );
	}
	

	
	// internal stuff
	
	
	
	// TODO This method should be in an interface as it is not open for public use.
	public Fileset generateImpl( String path )
		throws ApplicationException, IOException {
		
		// The order is fixed: init creates the writer and opens the document, main builds and
		// prints all data, and exit closes the document and writer and returns the files. If main
		// throws, the writer is closed and the same throwable is rethrown, so generateExit and
		// closeDocument never run for a failed run.
		generateInit( path );
		try {
			generateMain();
		}
		catch( Throwable ex ) {
			closeAfterFailure( ex );
			throw ex;
		}
		return generateExit();
	}
	
	/**
	 * Closes the writer after a failed generation; a failure to close is added to ex.
	 */
	void closeAfterFailure( Throwable ex ) {
		// The failure from closing is added as suppressed, so the caller still sees the generation
		// error as the primary exception.
		try {
			closeWriter();
		}
		catch( Exception closeEx ) {
			ex.addSuppressed( closeEx );
		}
	}
	

	
	protected void generateInit( String path )
		throws ApplicationException, IOException {
		
		// The file name starts with getFilePrefix, so every run gets a new time-stamped name;
		// suffix, header and footer come from the subclass.
		out = new ReportWriter(
				path, getFilePrefix(), getFileSuffix(),
				getFileHeader(), getFileFooter() );
		
		// Blocks are loaded before the writer and document are opened, so they already exist when
		// the subclass's open hooks run.
		loadHeaderFooterBlocks();
		openWriter();
		openDocument();
	}

	

	/**
	 * @throws IOException
	 */
	public Fileset generateExit() throws ApplicationException, IOException {
		// The document is closed before the writer; the fileset is read from out only after both
		// have finished.
		closeDocument();   		
		closeWriter();
		return out.getFileset();
	}
	
	

	/**
	 * Two profile points wrap this method: the outer one spans everything, the prepare one ends
	 * just before printData. ThreadInfo.endReport and the outer profiler leave run in finally,
	 * even when a stop request or error aborts the loop.
	 */
	protected void generateMain() throws ApplicationException, IOException {
		int reportGenerate = profilerEnter( application, ProfilePoint.REPORT_GENERATE, 0 );
		int reportGeneratePrepare = profilerEnter( application, ProfilePoint.REPORT_GENERATE_PREPARE, 0 );
		ThreadInfo.startReport( this );
		
		try {
	        DataGroup topGroup = null;
	        // Without aggregators all rows go into one SimpleDataGroup; otherwise a
	        // CompoundDataGroup with id -1 is the root, and it asks createSubGroupFor for its
	        // nested groups.
	        if( aggregators == null || aggregators.size() == 0 ) {
	            topGroup = new SimpleDataGroup();
	        }
	        else {
	        	topGroup = new CompoundDataGroup( -1, this );
	        }
	        StandardReportData reportData = new StandardReportData( topGroup );
	      
	        // Cleared here because sort, called below, evaluates every cell and keeps the earliest
	        // timestamp it meets.
	        figuresTimestamp = null;
			// The header row is collected only when the definition shows headers and the output is
			// not LIST; index type 2 is passed for this row, 1 for sub-totals and 0 for the grand
			// total.
			if( definition.showHeader() && outputFormat != OutputFormat.LIST ) {
				if( definition.showIndex() ) {
					reportData.printHeaderIndex( (byte) 2 );
				}
	            for( int columnIndex = 0; columnIndex < definition.size(); columnIndex++ ) {
	            	if( definition.get( columnIndex ).isVisible() ) {
		                reportData.printColumnHeader( columnIndex );	            		
	            	}
	            }
			}
			
			
			// print one line per document, add totals
				int currentDocumentIndex = -1;
				CollectionDisplay collectionDisplay = definition.getCollectionDisplay();
				// In MultiRow mode one document may print several rows; while isNewDocument is
				// false the loop keeps working on the current Row without taking the next one,
				// even after the stream has no more rows.
				MultiRowIterator multiRowIterator = new MultiRowIterator(
						collectionDisplay == CollectionDisplay.MultiRow );
				// Builds and sorts every row up front; the loop below only reads from the
				// resulting stream.
				Stream rows = sort( documents );
				Row row = null;
				if( application.debug() > 1 ) {
					application.log( "printing report" );
				}
				VisualConfig visualConfig = application.getComponentOfType( VisualConfig.class );
				// Taken from the application's VisualConfig at each run, not cached across runs.
				hideRowsWhereAllCellsAccessDenied = visualConfig.getHideReportRowsWhereAllCellsAccessDenied();
				int counter = 0;
				
				long t0 = System.currentTimeMillis();
				while( rows.hasNext() || !multiRowIterator.isNewDocument() ) {
					// Lets a stop request end the report between rows; the finally block below
					// still ends the thread's report registration.
					ThreadUtils.checkForStopRequest();
					
					if( multiRowIterator.isNewDocument() ) {
						// with sorting, the next row is not the next document
						row = rows.next();
						
						// Rows where no cell is explicitly shown and at least one is hidden are
						// dropped before counting and aggregation, so they change neither the
						// index nor any sum.
						if( allCellsHidden( row ) ) {
							continue; // nothing visible? skip it
						}

						// Likewise, a row whose cells all have access denied is dropped entirely
						// when the visual configuration asks for it.
						if( hideRowsWhereAllCellsAccessDenied ) {
							if( allCellsDenied( row ) ) {
								continue;
							}
						}

						currentDocumentIndex++;
					}
		
					// Comes from the index column when there is one, otherwise it is the running
					// document number counted from 0.
					Value indexValue = null;
					if( indexColumn != -1 ) {
						indexValue = row.get( indexColumn ).getValue();						
					}
					else {
						indexValue = new Value( currentDocumentIndex );
					}
					
					// Discriminator values are added for every printed row, including continuation
					// rows of a multi-row document.
					for( int i = 0; discriminatorColumns != null && i < discriminatorColumns.size(); i = i + 1 ) {
						int discriminatorColumn = discriminatorColumns.get( i  );
						reportData.addDiscriminator( row.get( discriminatorColumn ).getValue() );						
					}
					
					// Aggregation runs once per document, only on its first row, so continuation
					// rows are not counted twice.
					if( multiRowIterator.isNewDocument() ) {
						// add aggregators
						
						if( totalAggregator != null ) {
							totalAggregator.aggregate( row, this );
						}
						
						// aggregate totals for all columns
						for( int aggregatorIndex = 0; aggregatorIndex < aggregators.size(); aggregatorIndex++ ) {
							Aggregator aggregator = aggregators.get( aggregatorIndex );
						
							aggregator.aggregate( row, this );
						}
					}
					

					// print regular cells
					List<ReportCell> cells = new ArrayList<>();
					for( int columnIndex = 0; columnIndex < definition.size(); columnIndex++ ) {

						if( definition.get( columnIndex ).isVisible() ) {
							cells.add( getCell( row, columnIndex, multiRowIterator ) );
						}
					}
					
					// After this document was aggregated, each aggregator reporting a total emits
					// its sub-total row before this document's own row. The walk goes from the
					// last aggregator, the deepest group, to the first.
					if( multiRowIterator.isNewDocument() ) {
						for( int aggregatorIndex = aggregators.size() - 1; aggregatorIndex >= 0; aggregatorIndex-- ) {
							Aggregator aggregator = aggregators.get( aggregatorIndex );
		
							if( aggregator.hasTotal() && showSubTotals() != ShowSums.NONE ) {
								if( definition.showIndex() ) {
									reportData.printSubTotalIndex( (byte) 1 );			    					
								}
								
								for( int columnIndex = 0; columnIndex < definition.size(); columnIndex++ ) {
									if( definition.get( columnIndex ).isVisible() ) {
										// Cells of hidden columns are skipped here as in the
										// detail rows, so sub-total rows have the same visible
										// columns as the rows they sum.
										ReportCell totalCell = getSubTotal( aggregatorIndex, columnIndex, definition.groupMode() );
										reportData.printSubTotal( totalCell, !definition.groupMode() );			    						
									}
								}
								
								reportData.setSubTotalIndexValue( aggregator.getTotalGroupValue() );
								reportData.finishGroup( aggregatorIndex );
								// The flag is put on the row that finishGroup just completed, and
								// printData starts a new page before a row that carries it.
								if( aggregator.getPageBreak() ) {
									reportData.getCurrentGroup().getCurrentRow().setPageBreak( true );
								}
							}						
						}
					}
					
					// With sums only, no detail rows are written, but the documents are still
					// aggregated above, so the sub-totals and totals stay complete.
					if( ! definition.sumsOnly() ) {
						
						if( definition.showIndex() ) {
							if( multiRowIterator.isNewDocument() ) {
								// Only a document's first row shows its number; continuation rows
								// get an empty index cell.
								reportData.printIndex( "" + ( currentDocumentIndex + 1 ) );
							}
							else {
								reportData.printIndex( "" );
							}
						}
						
						// The index value is attached once per row, right after its first cell has
						// been printed into it.
						boolean indexConsumed = false;
						for( ReportCell cell : cells ) {
							reportData.printColumn( cell, false );
							
							if( ! indexConsumed ) {
								indexConsumed = true;
								reportData.setIndexValue( indexValue );
							}
						}
						
						reportData.finishRow();
					}

					// Advances the multi-row state, which decides whether the next pass takes a
					// new Row from the stream.
					multiRowIterator.next();

					// Logs every 100 rows. The speed assumes 100 rows per interval: 100 rows in
					// 250 ms give 100000 / 250 = 400 rows/s, and an interval of 0 ms is counted as
					// 1 ms so the division can't fail.
					if( application.debug() > 0 && counter % 100 == 0 ) {
						long now = System.currentTimeMillis();
						long t1 = now - t0;
						if( t1 == 0 ) {
							t1 = 1;
						}
						int speed = (int) (100000 / t1);

						application.log(
								"print report " +
										definition.getName() +
										" printed row: " +
										counter + "/" + documents.size() +
										", speed: " +
										speed +
										" rows/s" );
						t0 = now;
					}
					counter++;
					
				} // while( ... )
	
				
				
				// end aggregators
				for( int aggregatorIndex = aggregators.size() - 1; aggregatorIndex >= 0; aggregatorIndex-- ) {
					Aggregator aggregator = aggregators.get( aggregatorIndex );
					aggregator.end();
				}
				
				// print totals for all groups
				for( int aggregatorIndex = aggregators.size() - 1; aggregatorIndex >= 0; aggregatorIndex-- ) {
					
					if( showSubTotals() != ShowSums.NONE ) {
						if( definition.showIndex() ) {
							reportData.printSubTotalIndex( (byte) 1 );			    					
						}
						
						for( int columnIndex = 0; columnIndex < definition.size(); columnIndex++ ) {
							if( definition.get( columnIndex ).isVisible() ) {
								ReportCell totalCell = getSubTotal( aggregatorIndex, columnIndex, definition.groupMode() );
								reportData.printSubTotal( totalCell, !definition.groupMode() );			    						
							}
						}
			
			
						Aggregator aggregator = aggregators.get( aggregatorIndex );
						reportData.setSubTotalIndexValue( aggregator.getTotalGroupValue() );									
						reportData.finishGroup( aggregatorIndex );
					}
				}	
				
				// print totals for all document
				if( totalAggregator != null && showTotals() != ShowSums.NONE ) {
					if( definition.showIndex() ) {
						reportData.printTotalIndex( (byte) 0 );			    					
					}
					
					for( int columnIndex = 0; columnIndex < definition.size(); columnIndex++ ) {
						if( definition.get( columnIndex ).isVisible() ) {
							ReportCell totalCell = getTotal( columnIndex );
							reportData.printTotal( totalCell, true );			    						
						}
					}
				}
			
			// The prepare profile point ends here, so printing the collected data is measured
			// separately under REPORT_PRINT.
			profilerLeave( application, reportGeneratePrepare );
			printData( reportData );
			
			if( application.debug() > 0 ) {
				application.log( "data: " + rows );
			}
		}
		finally {
			ThreadInfo.endReport();
			profilerLeave( application, reportGenerate );
		}
	}

	

	/**
	 * Returns true also for a row with no cells at all, since no cell can then be found that is
	 * not denied.
	 */
	private boolean allCellsDenied( Row row ) {
		for( ReportCell cell : row ) {
			if( ! cell.getAccessDenied() ) {
				return false;
			}
		}
		return true;
	}
	

	
	/**
	 * A single cell with hidden "0" makes the row visible at once; otherwise any non-null hidden
	 * value marks it. For cells with hidden "1", none and "1" the result is true; a row without
	 * formats returns false.
	 */
	private boolean allCellsHidden( Row row ) {
		boolean result = false;
		for( ReportCell cell : row ) {
			if( cell.getFormat() != null ) {
				String hidden = cell.getFormat().getHidden();
				if( hidden != null ) {
					if( hidden.equals( "0" ) ) {
						return false;
					}
					else {
				 		// nonzero means hidden
						result = true;
					}
				}
			}
		}
		return result; // some cell was hidden and none was explicitly shown
	}
	
	
	
	/**
	 * A chart report returns NONE unless the definition asks for totals in charts; every other
	 * report follows the definition's setting.
	 */
	private ShowSums showTotals() {
		if( this instanceof ChartReport ) {
			if( ! definition.getShowTotalsInCharts() ) {
				return ShowSums.NONE;
			}
		}
		return definition.showTotals();
	}



	/**
	 * Same rule as showTotals, but for the sub-total rows.
	 */
	private ShowSums showSubTotals() {
		if( this instanceof ChartReport ) {
			if( ! definition.getShowSubTotalsInCharts() ) {
				return ShowSums.NONE;
			}
		}
		return definition.showSubTotals();
	}



	/**
	 * Lays the collected rows out on pages and calls the subclass hooks in a fixed order: report
	 * header, then per page the page header, table header and column headers, then the rows, and
	 * finally the extra rows, table footer, report footer, page footer and page counter.
	 */
	private void printData( StandardReportData reportData ) throws ApplicationException, IOException {
		List< DataRow > rows = null;
		int linecounter = 0;
		// Starts at -1 and is increased right after each page's headers, so the page and table
		// headers receive the value before the increase and the footers and page counter the value
		// after it.
		int pagecounter = -1;
		boolean headerPrinted = false;
		
		printReportHeader();

		// When there is nothing to print, a single page is still written with headers, the extra
		// rows and footers, and the method returns without the REPORT_PRINT profile point.
		if( reportData.size( showTotals(), showSubTotals() ) == 0 ) {
			printPageHeader( pagecounter );
			printTableHeader( pagecounter );
			pagecounter++;

			if( definition.showHeader() && outputFormat != OutputFormat.LIST ) {
				printHeader( reportData );
			}
			printExtraRows( ExtraRowPosition.BELOW_FOOTER );
			
			printTableFooter( pagecounter );
			printPageFooter( pagecounter );
			if( definition.hasPageCounter() ) {
				printPageCounter( pagecounter );
			}
			printReportFooter();
			return;
		}
		
		// The row list already contains the header, sub-total and total rows selected by the two
		// settings.
		rows = reportData.getRows( showTotals(), showSubTotals() );

		int printDataPrint = profilerEnter( application, ProfilePoint.REPORT_PRINT, 0 );

		try {
			// print one line per document, add totals
			boolean showTable = documents.size() > 0 || definition.getShowEmptyTables();
			
			if( ! showTable ) {
				printText( Loc.system( "No data found" ).toString( application ) );
			}
			else {
				
				// print one line per document, add totals
				int size = rows.size();
				for( int rowIndex = 0; rowIndex < size; rowIndex++ ) {
					DataRow row = rows.get( rowIndex );
					
					boolean hasMoreRows = rowIndex < size - 1;
					
					// && binds tighter than ||, so a row flagged for a page break always starts a
					// new page. Otherwise a break needs a multi-page subclass, page breaks
					// enabled, a positive line limit, the limit reached and this row not being the
					// last. With 40 lines per page, the row after 40 lines starts a new page
					// unless it is the final row.
					if( row.getPageBreak() || multiPage() &&
						definition.getReportPageBreak() &&
						definition.getLinesPerPage() > 0 &&
						linecounter >= definition.getLinesPerPage() && hasMoreRows ) {
	
						linecounter = 0;
						headerPrinted = false;
	
						printExtraRows( ExtraRowPosition.BELOW_FOOTER );
						
						printTableFooter( pagecounter );
						printPageFooter( pagecounter );
						if( definition.hasPageCounter() ) {
							printPageCounter( pagecounter );
						}
						printPageBreak();
					}
					// Headers are printed at the start of every page, and pagecounter is increased
					// right after them.
					if( linecounter == 0 && ! headerPrinted ) {
						headerPrinted = true;
						printPageHeader( pagecounter );
						printTableHeader( pagecounter );
						pagecounter++;
						if( definition.showHeader() ) {
							printHeader( reportData );
						}
						// A hook for subclasses to react once the headers of a page are out; it
						// does nothing here.
						headerWasPrinted();
					}
					
					// maximum number of lines used by a cell of this row
					int maxlines = 1;
					
					// A row without cells prints no line and does not advance the line counter.
					if( row.getCells().size() > 0 ) {
						
						printLineStart( false );
						for( DataCell cell : row.getCells() ) {
							int linesused = printDataCell( row, cell );
							maxlines = Math.max( linesused, maxlines );
						}
						printLineEnd( false );
						
						linecounter += maxlines;
					}
	
					
				}
			}

			// The table footer only closes a table that was actually printed; with the "No data
			// found" text it is left out.
			if( showTable ) {
				printExtraRows( ExtraRowPosition.BELOW_FOOTER );
				printTableFooter( pagecounter );
			}

			// At the end the report footer comes before the last page footer, and the REPORT_PRINT
			// profile point is left in finally even on an exception.
			printReportFooter();
			printPageFooter( pagecounter );
			if( definition.hasPageCounter() ) {
				printPageCounter( pagecounter );
			}
		}
		finally {
			profilerLeave( application, printDataPrint );
		}
	}



	protected void headerWasPrinted() {
	}



	/**
	 * A null application is tolerated, so profiling is skipped when the report has no application.
	 */
	private void profilerLeave( Application application, int profilePoint ) {
		if( application != null ) {
			application.profilerLeave( profilePoint );
		}
	}



	/**
	 * Returns -1 when there is no application; profilerLeave will then not use that value either,
	 * because it checks the application too.
	 */
	private int profilerEnter( Application application, ProfilePoint profilePoint, int customIndex ) {
		if( application != null ) {
			return application.profilerEnter( profilePoint, customIndex );
		}
		return -1;
	}



	protected abstract void printText( String text ) throws IOException;


	
	/**
	 * The extra rows positioned above and below the header are printed around the column header
	 * line, on every page that shows headers.
	 */
	private void printHeader( StandardReportData reportData ) throws IOException {
		printExtraRows( ExtraRowPosition.ABOVE_HEADER );
		printLineStart( true );

		DataRow headerRow = reportData.getHeaderRow();
		for( DataCell cell : headerRow.getCells() ) {
			printDataCell( headerRow, cell );
		}

		printLineEnd( true );
		printExtraRows( ExtraRowPosition.BELOW_HEADER );
	}

	

	/**
	 * An extra row with no cells is skipped completely, so it produces no empty line.
	 */
	private void printExtraRows( ExtraRowPosition position ) throws IOException {
		List<ExtraRow> extraRows = definition.getExtraRows( position );
		if( J.notEmpty( extraRows ) ) {
			for( ExtraRow row : extraRows ) {
				if( ! row.getCells().isEmpty() ) {
					printLineStart( true );
					for( DataCell cell : row.getCells() ) {
						printDataCell( row, cell );
					}
					printLineEnd( true );
				}
			}
		}
	}
	
	
	
	/**
	 * Dispatches on the cell type and returns the lines used. Only value cells return what
	 * printColumn reports; index, header, sub-total and total cells always count as one line. Any
	 * type not tested here is cast to TotalCell.
	 */
	private int printDataCell( DataRow row, DataCell cell ) throws IOException {

		int linesUsed = 1;
		if( cell.getType() == DataCell.CELLTYPE_INDEX ) {
			IndexCell indexCell = (IndexCell) cell;
			if( indexCell.getText() != null ) {
				printIndex( indexCell.getText() );
			}
			else {
				printIndex( indexCell.getIndexType() );
			}
		}
		else
		if( cell.getType() == DataCell.CELLTYPE_HEADER ) {
			HeaderCell headerCell = (HeaderCell) cell;
			printColumnHeader( headerCell.getColumnIndex() );
		}
		else
		if( cell.getType() == DataCell.CELLTYPE_EXTRA_HEADER ) {
			ExtraRowCell headerCell = (ExtraRowCell) cell;
			printExtraHeader( headerCell );
		}
		else
		if( cell.getType() == DataCell.CELLTYPE_VALUE ) {
			ValueCell valueCell = (ValueCell) cell;
			linesUsed = printColumn(
					valueCell.getOriginalCell(), valueCell.getFormatAsSum(),
					row.getIndexValue(), row.getDisciminatorValues(), cell.getType(), false, false );
		}
		else
		if( cell.getType() == DataCell.CELLTYPE_SUBTOTAL ) {
			SubTotalCell subTotalCell = (SubTotalCell) cell;
			// Sub-totals are formatted as sums unless the definition is in group mode; totals are
			// always formatted as sums.
			printColumn( subTotalCell.getOriginalCell(), ! definition.groupMode(),
					row.getIndexValue(), row.getDisciminatorValues(), cell.getType(), true, false );
		}
		else {
			TotalCell totalCell = (TotalCell) cell;
			printColumn( totalCell.getOriginalCell(), true,
					row.getIndexValue(), row.getDisciminatorValues(), cell.getType(), false, true );
		}
		
		return linesUsed;
	}

	

	protected abstract void printReportHeader() throws IOException;


	
	protected abstract void printReportFooter() throws IOException;


	
	protected abstract void printPageHeader( int pageNumber ) throws IOException;


	
	protected abstract void printPageFooter( int pageNumber ) throws IOException;


	
	protected abstract void printTableHeader( int pageNumber ) throws IOException;


	
	protected abstract void printTableFooter( int pageNumber ) throws IOException;


	
	protected abstract void printPageBreak() throws IOException;




	protected abstract void printPageCounter( int pageNumber ) throws IOException;

	

	protected abstract void printColumnHeader( int columnIndex ) throws IOException;


	
	protected abstract void printExtraHeader( ExtraRowCell cell) throws IOException;


	
	protected abstract void printLineStart( boolean header ) throws IOException;


	
	protected abstract void printLineEnd( boolean header ) throws IOException;


	
	protected abstract void printIndex( byte indexType ) throws IOException;


	
	protected abstract void printIndex( String text ) throws IOException;


	
	/**
	 * Prints a cell.
	 * @return the number of lines used, default is 1.
	 */
	protected int printColumn(
			ReportCell cell, boolean formatAsSum,
			Value indexValue, List<Value> discriminatorValues )
		throws IOException {
		// Prints nothing and reports one line; a subclass must override this or the extended
		// overload to output anything.
		return 1;
	}


	/**
	 * Prints a cell knowing the type of the data cell and whether it is a subtotal or total.
	 */
	protected int printColumn(
			ReportCell cell, boolean formatAsSum,
			Value indexValue, List<Value> discriminatorValues,
			byte cellType, boolean isSubTotal, boolean isTotal )
		throws IOException {
		// Unless overridden, the cell type and the sub-total and total flags are dropped and the
		// short overload is called.
		return printColumn( cell, formatAsSum, indexValue, discriminatorValues );
	}


	
	/**
	 * The purified definition name gets "_" and a timestamp appended, taken from the server's
	 * local clock when a Server exists and from the JVM clock otherwise, formatted while holding
	 * the shared formatter's lock.
	 */
	protected String getFilePrefix() {
		String prefix
		    = FileUtils.purifyFileNameNoUmlauts( definition.getName() );
		synchronized( dateFormat ) {
			if( Server.getServer() != null ) {
				// The timestamp suffix uses the server's local time when a server exists, so file
				// names match server time; HH is a 24-hour field, so morning and afternoon runs
				// produce different names.
				prefix = prefix + "_" + dateFormat.format(
						Server.getServer().getLocalTime().now().getTime() );			
			}
			else {
				prefix = prefix + "_" + dateFormat.format(
						new Date() );
			}
		}
		return prefix;
	}



	protected abstract String getFileSuffix();


	
	protected abstract String getFileHeader();


	
	protected abstract String getFileFooter();


	
	protected abstract boolean multiPage();


	
	protected boolean moreRows() {
		// True while the field currentDocumentIndex is below the last document position; for an
		// empty list it compares against -1.
		return currentDocumentIndex < documents.size() - 1;
	}


	
	/**
	 * @return the SUM of a value in a group to date.
	 */
	protected ReportCell getSubTotal( int groupIndex, int index, boolean groupMode )
		throws ApplicationException {
		
		// Falls back in steps when the aggregator has no result for the column. The group column
		// shows the final group value, else the current one, else the translated "Sum" caption. In
		// group mode other columns ask the enclosing group recursively and get an empty string at
		// the outermost level; outside group mode they get an empty string right away.
		ReportCell result = createCell( template, index );
		
		Aggregator aggregator
		    = aggregators.get( groupIndex );
		
		Value total = aggregator.getResults()[ index ];
		if( total == null ) {
			if( aggregator.getGroupColumn() == index ) {
				// the group column: show group value
				Value groupValue = aggregator.getTotalGroupValue();
				if( groupValue == null ) {
					groupValue = aggregator.getCurrentGroupValue();
				}
				if( groupValue != null && ! groupValue.isNull() ) {
					result.setValue( new Value( groupValue ) );
				}
				else {
					// If all values are null, and we are supposed to show a sum, then
					// show a sum:
					result.setValue(
							Value.create( application.getCaption("Report", "Sum" ) ) );
				}
			}
			else
			if( groupMode ) {
				// With groups at positions 0 and 1 in group mode, an empty column in group 1 takes
				// group 0's value for it, and is empty only if group 0 has none either.
				if( groupIndex > 0 ) {
					// fall back to the enclosing group
					return getSubTotal( groupIndex - 1, index, groupMode );
				}
				result.setValue( new Value( "" ) );
			}
			else {
				result.setValue( new Value("") );
			}
		}
		else {
			result.setValue( total );
			// Only real results are formatted; the caption and empty-string placeholders above
			// keep their raw values.
			result.createFormattedValue( application, dateFormatCache, numberFormatCache );			
		}
		
		return result;
	}


	
	protected ReportCell getTotal( int index ) throws ApplicationException {
		
		ReportCell result = createCell( template, index );
		// Group columns show the translated "Sum" caption in the total row, since their values are
		// group keys rather than amounts.
		if( definition.get( index ).getGroup() ) {
			result.setValue(
					Value.create(
							application.getCaption( "Report", "Sum" ) ) );			
		}
		else {
			result.setValue( totalAggregator.getResults()[ index ] );
			if( result.getValue() == null ) {
				// A column without a total gets a value created from the STRING type constant and
				// is left unformatted.
				result.setValue( Value.create( Value.STRING ) );
			}
			else {
				result.createFormattedValue( application, dateFormatCache, numberFormatCache );				
			}
		}
		return result;
	}

	

	/**
	 * Numbers, dates, date-times and times count as right-aligned; null and all other types, such
	 * as strings, are not.
	 */
	protected static boolean alignRight( Value value ) {
		// numeric value types
		return( value != null && (
				value.getType() == Value.INTEGER ||
				value.getType() == Value.FLOAT ||
				value.getType() == Value.DATE ||
				value.getType() == Value.DATETIME ||
				value.getType() == Value.TIME ) );
	}

	

	/**
	 * Converts a textual output format (such as _rtf, _pdf...) to a byte
	 * constant. If the format cannot be identified, 5 is returned.
	 */
	public static byte outputFormat( String name ) {
		// Unknown names make forName throw ClassNotFoundException, and then FORMAT_VIEW is
		// returned.
		try {
			return OutputFormat.toLegacy( OutputFormat.forName( name ) );
		}
		catch( ClassNotFoundException ex ) {
			return FORMAT_VIEW;
		}
	}



	protected ReportCell createCell( DocumentTemplate document, int index ) {
		return createCell( document, index, null );
	}



	/**
	 * When the column path cannot be resolved against the template, the cell is built with no
	 * target template and index -1, which makeColumn reads as "no target field".
	 */
	private ReportCell createCell( DocumentTemplate template, int index, MultiRowIterator multiRowIterator ) {
		ReportColumn reportColumn = definition.get( index );
		DocumentTemplate targetTemplate = null;
		int targetIndex = -1;
		try {
			targetTemplate = reportColumn.getTargetTemplate( template, definition.getInternational(), application );
			targetIndex = reportColumn.getTargetIndex( template, definition.getInternational(), application );
		}
		catch( NoSuchPathException e ) {
			// create without target
		}
		return new ReportCell( index, targetTemplate, targetIndex, reportColumn );
	}



	/**
	 * The cell is the object stored in the Row, so setting its value here also changes the row
	 * itself. On a document's first row the iterator records the cell's value, and every row,
	 * first or continuation, then takes its value from the iterator.
	 */
	protected ReportCell getCell( Row row, int index, MultiRowIterator multiRowIterator ) {
		ReportCell cell = row.get( index );
		if( multiRowIterator != null ) {
			if( multiRowIterator.isNewDocument() ) {
				multiRowIterator.setValue( index, cell.getValue() );
			}
			cell.setValue( multiRowIterator.getValue( index ) );
		}
		return cell;
	}



	public String getColumnHeader( int index, boolean includeSubCaption ) {
		return getColumnHeader( application, definition.get( index ), index, includeSubCaption,
				definition.getInternational(), template );
	}



	/**
	 * Picks the caption in steps. The Client and Flyer columns use those words; a column without a
	 * caption takes the field caption from the template, international or localized, or otherwise
	 * a "Column" caption with the 1-based number, so index 2 gives number 3. Explicit captions are
	 * translated in the Document context. A non-empty sub-caption is then added on a new line, and
	 * the ACCUMULATED, TOTAL and SUM modes add their translated suffix on a further line.
	 */
	public static String getColumnHeader( Application application, ReportColumn column, int index,
			boolean includeSubCaption, boolean international, DocumentTemplate template ) {
		String caption = column.getCaption();
		if( column.getFieldName().equals( "Client" ) ) {
			caption = "Client";
		}
		if( column.getFieldName().equals( "Flyer" ) ) {
			caption = "Flyer";
		}
		if( caption == null ) {
			String fieldName = column.fieldName( application, false );
			DocumentField field = null;
			try {
				if( template != null && international ) {
					field = template.getLinkedField( new SimpleFieldPath( fieldName ) );
				}
				else if( template != null ) {
					field = template.getLinkedFieldLocalized( new SimpleFieldPath( fieldName ), application );
				}
			}
			catch( NoSuchPathException ex ) {
				// A path missing from the template is only logged, and the numbered "Column"
				// caption is used instead.
				application.logWarn( ex.getMessage() );
			}
			if( field != null ) {
				caption = field.getCaption().toString( application );
			}
			else {
				caption = application.getCaption( "Report", "Column" ) + " " + ( index + 1 );
			}
		}
		else {
			caption = application.getCaption( "Document", caption );
		}
		if( includeSubCaption ) {
			String subCaption = column.getSubCaption();
			if( ! StringUtils.isEmpty( subCaption ) ) {
				caption = caption + "\n" + subCaption;
			}
		}
		if( column.getPeriodicColumnMode() == PeriodicColumnMode.ACCUMULATED ) {
			caption = caption + "\n" + application.getCaption( "Report", "(acc)" );
		}
		else if( column.getPeriodicColumnMode() == PeriodicColumnMode.TOTAL ) {
			caption = caption + "\n" + application.getCaption( "Report", "Total" );
		}
		else if( column.getPeriodicColumnMode() == PeriodicColumnMode.SUM ) {
			caption = caption + "\n" + application.getCaption( "Report", "Sum" );
		}
		return caption;
	}

	

	/**
	 * Applies the chart parameters to the definition before choosing the subclass from the format.
	 * HTML and VIEW both create an HTML FormatingReport, only XLS and XLSX pass true for the
	 * second flag, and EDIT is refused because perform builds it. A null or unlisted format ends
	 * in the final RuntimeException.
	 */
	public static Report createReport(
			Application application,
			ReportDefinition definition,
			DocumentList data,
			OutputFormat outputFormat,
			Document parameters,
			String reportSubTitle )
		throws ParseException {

		String urlBase = FileUtils.getUrlBase( application );
		definition.applyChartParameters( parameters );

		if( outputFormat == OutputFormat.HTML ) {
			return new FormatingReport(
					application,
					data, definition, reportSubTitle,
					FormatingReport.Format.HTML, urlBase, false, false, outputFormat );
		}
		else
		if( outputFormat == OutputFormat.XML ) {
			return new XMLReport(
					application, data, definition, urlBase );
		}
		else
		if( outputFormat == OutputFormat.VIEW ) {
			return new FormatingReport(
					application,
					data, definition, reportSubTitle,
					FormatingReport.Format.HTML, urlBase, false, false, outputFormat );
		}
		else
		if( outputFormat == OutputFormat.CSV ) {
			return new FormatingReport(
					application,
					data, definition, reportSubTitle,
					FormatingReport.Format.CSV, urlBase, false, false, outputFormat );
		}
		else
		if( outputFormat == OutputFormat.PDF ) {
			return new FormatingReport(
					application,
					data, definition, reportSubTitle,
					FormatingReport.Format.PDF, urlBase, false, false, outputFormat );
		}
		else
		if( outputFormat == OutputFormat.RTF ) {
			return new FormatingReport(
					application,
					data, definition, reportSubTitle,
					FormatingReport.Format.RTF, urlBase, false, false, outputFormat );
		}
		else
		if( outputFormat == OutputFormat.XLS ) {
			return new FormatingReport(
					application,
					data, definition, reportSubTitle,
					FormatingReport.Format.XLS, urlBase, false, true, outputFormat );
		}
		else
		if( outputFormat == OutputFormat.XLSX ) {
			return new FormatingReport(
					application,
					data, definition, reportSubTitle,
					FormatingReport.Format.XLSX, urlBase, false, true, outputFormat );
		}
		else
		if( outputFormat == OutputFormat.CHART ) {
			return new ChartReport( application, data, definition );
		}
		else
		if( outputFormat == OutputFormat.EDIT ) {
			throw new RuntimeException( "Cannot create edit reports with createReport(...), use perform(...)." );
		}
		else
		if( outputFormat == OutputFormat.OPENOFFICE ) {
			return new OpenOfficeReport( application, data, definition, urlBase, outputFormat );
		}
		else
		if( outputFormat == OutputFormat.LIST ) {
			return new ListReport( application, data, definition, urlBase );
		}
		else
		if( outputFormat == OutputFormat.DASHBOARD ) {
			return new DashboardReport( application, data, definition, urlBase );
		}
		else {
			throw new RuntimeException( "Unknown report format '" + outputFormat + "'" );
		}
	}

	
	
	/**
	 * Wraps the collection document in a DocumentList and takes its application, with no
	 * sub-title.
	 */
	public static ReportResult perform(
			ReportDefinition definition, CollectionDocument data, OutputFormat outputFormat,
			String outputDirectory, String downloadDirectory, Document parameters ) 
		throws ParseException, ApplicationException, IOException {
		
		return perform(	data.getApplication(), definition, new DocumentList( data ),
				outputFormat, outputDirectory, downloadDirectory, parameters, null );		
	}
	

	
	/**
	 * EDIT is handled here with an EditReport, without generating files; every other format is
	 * created by createReport and then generated by createResultView.
	 */
	public static ReportResult perform(
			Application application,
			ReportDefinition definition,
			DocumentList data,
			OutputFormat outputFormat,
			String outputDirectory,
			String downloadDirectory,
			Document parameters,
			String reportSubTitle )
		throws ParseException, ApplicationException, IOException {

		if( outputFormat == OutputFormat.EDIT ) {
			return new ReportResult( new EditReport( application, data, definition ) ); 
		}
		else {
			Report report = createReport( application, definition, data, outputFormat, parameters, reportSubTitle );
			return report.createResultView( outputDirectory, downloadDirectory );
		}
	}

	

	/**
	 * Generates the files first and then builds the view for the format. VIEW puts an optional
	 * figures-time label above a web page showing the first generated file. LIST and DASHBOARD let
	 * their subclass build the view, and all other formats use a FilesetView with the target
	 * extension chosen below, which stays null for formats not listed.
	 */
	protected ReportResult createResultView( String outputDirectory, String downloadDirectory )
		throws ApplicationException, IOException {
		
	    View view = null;
		LocalizedString creationTimeComment = null;
	    
		String target = null;
		if( outputFormat == OutputFormat.CSV ) {
			target = "csv";
		}
		else if( outputFormat == OutputFormat.PDF ) {
			target = "pdf";
		}
		else if( outputFormat == OutputFormat.RTF ) {
			target = "rtf";
		}
		else if( outputFormat == OutputFormat.XLS ) {
			target = "xls";
		}
		else if( outputFormat == OutputFormat.XLSX ) {
			target = "xlsx";
		}
		else if( outputFormat == OutputFormat.CHART ) {
			target = "chart";
		}

		// Generation runs before the timestamp is read, because the figures timestamp is only
		// filled while the rows are built.
		Fileset files = generate( outputDirectory );

		Date figuresTimestamp = getFiguresTimestamp();
	    // The label text is only made when at least one evaluated value carried a timestamp.
	    if( figuresTimestamp != null ) {
	    	creationTimeComment = new LocalizedString( "System", "Figures calculated at $0", new DateTime( figuresTimestamp ).getDateTimeString() );
	    }

		DownloadableFileset fileset =
				new DownloadableFileset(
						downloadDirectory,
						application,
						files,
						true );
	    
		if( outputFormat == OutputFormat.VIEW ) {
			String ref = "ReportResult_" + StringUtils.replaceAny( definition.getName(), "[]", "_" );
			view = new View( application, new NiceUidRef( ref ) );
			view.setComponentSpacing( 10 );
			view.setName( definition.getName() );
			view.setCaption( definition.getName() );
	
			int row = 0;
			
			if( creationTimeComment != null ) {			
			    ViewComponent c = view.createViewComponent( ComponentTypes.LABEL, "Label_Creation", 0, row, 1, 1 );
			    ((LabelComponent) c).setFontSize( 1 );
			    ((LabelComponent) c).setCaption(
			    		creationTimeComment.toString( application ) );
			    // Moves the web page down one row so it sits below the creation label.
			    row++;
			}

		    view.addWebPage( new Geometry( 1, 1, 0, row ), new WebPage( fileset.get( 0 ) ),
		    		null );
		}
		else {
			// which view to create depends on report type; normal, List Report or Dashboard Report.
			if( outputFormat == OutputFormat.LIST ) {
				// The cast holds when this report came from createReport, which creates a
				// ListReport for LIST; the same holds for DashboardReport below.
				return ((ListReport) this).createView( fileset );
			}
			else
			if( outputFormat == OutputFormat.DASHBOARD ) {
				return ((DashboardReport) this).createView( fileset );
			}
			else {
				// Chart output asks the FilesetView for a preview only when the file is HTML.
				boolean previewOnlyIfHtml = outputFormat == OutputFormat.CHART;
				
				view = new FilesetView(
						application, definition.getName(), fileset, target,
						previewOnlyIfHtml, false, creationTimeComment );
			}
		}

		view.keepReference( fileset );
		return new ReportResult( view, fileset );
	}


	/**
	 * Has the actions of the view handled by this report, such as a change of the format selector.
	 */
	protected void addActionListener( View view ) {
		view.setActionListener( new ActionListenerHelper( this ) );
	}


	/**
	 * Adds a field to choose the output format on the first line of the view, unless the user has
	 * no other format to choose. A change performs the report again in the chosen format.
	 */
	protected boolean addFormatSelector( View view ) {
		// Returns false without changing the view when the output formats collection has fewer
		// than two entries, and true after the field has been added.
		String collectionName = ReportManager.getOutputFormatsCollectionName( application );
		if ( application.getCollectionManager().getCollection( collectionName ).size() < 2 ) {
			return false;
		}
		Document document = view.getDocument();
		document.addValue( "OutputFormat", new Value( outputFormat.toString() ), false );
		document.setProperty( "OutputFormat", "Collection", collectionName );
		// The OnChange property names the FormatChanged action event that the format field raises.
		document.setProperty( "OutputFormat", "OnChange", "actionEvent:FormatChanged" );
		view.addField( new Geometry(), "OutputFormat" );
		return true;
	}


	public void formatChanged( ActionEvent actionEvent, View view ) throws ClassNotFoundException {
		// Reads the chosen format name back from the view document and performs the report again
		// with the same documents and definition, then shows the result; an unknown name throws
		// ClassNotFoundException to the caller.
		OutputFormat format = OutputFormat.forName( view.getDocument().stringValue( "OutputFormat" ) );
		ReportManager.getInstance( application ).perform(
				documents, definition, format, definition.getDocumentType() ).show();
	}

	

	/**
	 * Gets the timestamp of oldest report data.
	 */
	public Date getFiguresTimestamp() {
		return figuresTimestamp;
	}

	

	/**
	 * Loads each of the four optional blocks from the document its definition names. Access errors
	 * are ignored and other errors are logged, so a block that fails to load stays as it was. The
	 * report header is only loaded while none is set, so a block given through setReportHeader is
	 * kept, while the other three are loaded again on every run.
	 */
	protected void loadHeaderFooterBlocks() {
		
		if( definition.getPageHeader() != null ) {
			try {
				Document blockDefinitionDocument = application.getDocument( definition.getPageHeader() );
				ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition( blockDefinitionDocument );	
				pageHeader = ViewBasedBlock.createNew( application, blockDefinition );
			}
			catch( AccessException e ) {
				// TODO nice message?
			}
			catch( Exception ex ) {
				application.log( ex, "Error loading page header/footer block" );
			}
		}
		
		if( definition.getPageFooter() != null ) {
			try {
				Document blockDefinitionDocument = application.getDocument( definition.getPageFooter() );
				ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition( blockDefinitionDocument );	
				pageFooter = ViewBasedBlock.createNew( application, blockDefinition );
			}
			catch( AccessException e ) {
				// TODO nice message?
			}
			catch( Exception ex ) {
				application.log( ex, "Error loading page header/footer block" );
			}
		}
		
		if( definition.getReportHeader() != null && reportHeader == null ) {
			try {
				Document blockDefinitionDocument = application.getDocument( definition.getReportHeader() );
				ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition( blockDefinitionDocument );	
				reportHeader = ViewBasedBlock.createNew( application, blockDefinition );
			}
			catch( AccessException e ) {
				// TODO nice message?
			}
			catch( Exception ex ) {
				application.log( ex, "Error loading report header/footer block" );
			}
		}
		
		if( definition.getReportFooter() != null ) {
			try {
				Document blockDefinitionDocument = application.getDocument( definition.getReportFooter() );
				ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition( blockDefinitionDocument );	
				reportFooter = ViewBasedBlock.createNew( application, blockDefinition );
			}
			catch( AccessException e ) {
				// TODO nice message?
			}
			catch( Exception ex ) {
				application.log( ex, "Error loading report header/footer block" );
			}
		}

	}

	

	public Context getContext() {
		return context;
	}

	

	public void setContext( Context context ) {
		this.context = context;
	}

	

	public Block getPageHeader() {
		return pageHeader;
	}

	

	public void setPageHeader( Block pageHeader ) {
		this.pageHeader = pageHeader;
	}

	

	public Block getPageFooter() {
		return pageFooter;
	}

	

	public void setPageFooter( Block pageFooter ) {
		this.pageFooter = pageFooter;
	}

	

	public Block getReportHeader() {
		return reportHeader;
	}

	

	public void setReportHeader( Block reportHeader ) {
		this.reportHeader = reportHeader;
	}

	

	public Block getReportFooter() {
		return reportFooter;
	}

	

	public void setReportFooter( Block reportFooter ) {
		this.reportFooter = reportFooter;
	}



	public String getIndexName() {
		// Uses the index column's header with its sub-caption, and "#" when no column has chart
		// index 1.
		if( indexColumn != -1 ) {
			return getColumnHeader( indexColumn, true );
		}
		else {
			return "#";
		}
	}


	
	protected abstract void openWriter() throws IOException;


	
	protected abstract void closeWriter() throws IOException;


	
	protected abstract void openDocument() throws IOException;


	
	protected abstract void closeDocument() throws IOException;


	
	/**
	 * Creates the rows of the report, one per document, in a sorted stream.
	 * A file based stream is used if enabled by system property and the
	 * report has enough cells.
	 * @throws IOException 
	 */
	protected Stream sort( DocumentList documents ) throws IOException {
		
		SortColumns sorting = new SortColumns( definition );

		int cellCount = 0;
		for( int i = 0; i < definition.size(); i = i + 1 ) {
			ReportColumn column = definition.get( i );
			if( column.isVisible() ) {
				cellCount = cellCount + 1;
			}
		}
		cellCount = cellCount * documents.size();
		
		boolean useFileStream = Value.toBoolean(
				System.getProperty( "bsm.report.stream.file", "false" ) );

		if( useFileStream ) {
			int minimum = Value.toInt(
					System.getProperty( "bsm.report.stream.file.whenMoreCellsThan", "500000" ) );
			if( cellCount < minimum ) {
				useFileStream = false;
			}
		}

		// The split size is only read from its property when a file stream is used; the in-memory
		// stream doesn't take one.
		int splitSize = 2000;
		if( useFileStream ) {
			splitSize = Value.toInt(
					System.getProperty( "bsm.report.stream.file.split", "2000" ) );
		}
		
		Stream result = useFileStream
				? new FileStream( sorting, application, splitSize, this )
				: new InMemoryStream( sorting, application );
				
		FiguresManager figuresManager = FiguresManager.getInstance();
		
		Collection<BulkKey> figures = new HashSet<>();
		Collection<TimePeriod> timePeriods = new TreeSet<>();

		// With the bulk optimizer, figures and time periods are collected from the first document
		// only, and the same set is then used to preload every bulk of documents.
		int bulkSize = definition.getBulkSize();
		if( definition.getBulkOptimizer() && documents.size() > 0 ) {
			// A bulk size of 0 in the definition means 20 documents per bulk.
			if( bulkSize == 0 ) {
				bulkSize = 20;
			}
			// collect figures in first document:
			
			Document document = documents.get( 0 );
			
			for( int i = 0; i < definition.size(); i = i + 1 ) {
				ReportColumn column = definition.get( i );
				if( column.isVisible() ) {
					BasicParam param = getParam( column, document );
	
					Date date1 = param.getDate1();
					Date date2 = param.getDate2();
					if( date1 != null && date2 != null ) {
						TimePeriod timePeriod = new TimePeriod( date1, date2 );
						timePeriods.add( timePeriod );
					}
					
					
					Expression expression = column.getExpression();
					
					if( expression != null ) {
						
						Collection<String> fields = expression.getFields();
						for( String field : fields ) {
							
							// Only plain field names without a dot that the document holds are
							// checked, and only those with a Figure property add a BulkKey.
							if( field.indexOf( '.' ) == -1 && document.hasValue( field ) ) {
								Value figureName = document.getProperty( field, "Figure" );
								if( J.notNull( figureName ) ) {
									try {
										FigureId figureId = figuresManager.getId(
												figureName.toString() );
										BulkKey resultId = new BulkKey(
												figureId, param.getRange(),
												param.getInterval(),
												param.isFlat() );
										
										figures.add( resultId );
									}
									catch( InvalidIdException ex ) {
										application.log( ex );
									}
								}
							}
						}
					}
				}
			}
		}
												
		for( int i = 0; i < documents.size(); i = i + 1 ) {
			
			if( definition.getBulkOptimizer() ) {
				// A new bulk starts at every multiple of the bulk size: with 20, bulks begin at
				// documents 0, 20 and 40, and the last one may be shorter.
				if( i % bulkSize == 0 ) {
					// Initiate information about the next bulk.
					DocumentList bulk = getNextBulk( documents, i, bulkSize );
					
					figuresManager.createBulk(
							application.getClientId(), figures, timePeriods, bulk );					
				}
			}
			
			ThreadUtils.checkForStopRequest();
			long t0 = 0;
			if( application.debug() > 0 ) {
				t0 = System.currentTimeMillis();
			}
			
			Document softDocumentAdapter = documents.get( i );
		
			try {
				// The list entry is resolved to its real document here; a DataNotFoundException
				// skips it silently, so no row is created for it while its position still counts.
				Document document = softDocumentAdapter.getDocument(
						application );
				
				// Only the first document's type is checked, and a mismatch is only logged; its
				// row is still created.
				if( i == 0 ) {
					if( document == null || ! document.getType().equals( definition.getDocumentType() ) ) {
						log( "Report not suitable for documents of type: '" +
								( document == null ? null : document.getType() ) + "'. Should be '" + definition.getDocumentType() + "'" );
						// TODO remove incompatible documents. Maybe they are not from the expected datastore!
					}
				}
				
				Row row = createRow( document, i, getGlobalVariables() );
				result.add( row );
			
				if( application.debug() > 0 ) {
					long t1 = System.currentTimeMillis() - t0;
					if( t1 == 0 ) {
						t1 = 1;
					}
					// Rated per single document: 15 ms gives 60000 / 15 = 4000 documents per
					// minute, and 0 ms is counted as 1 ms.
					int speed = (int) (60000 / t1);
					application.log( "report " + definition.getName() +
							" created row: " + (i+1) + "/" + documents.size() +
							": " + document
							+ " speed: " + speed + " doc/min" );
				}
			}
			catch( DataNotFoundException ex ) {
				// ignore silently and continue
			}
		}
		
		return result;
	}



	/**
	 * Copies up to n entries starting at index: with 45 documents, index 40 and n 20 it copies the
	 * 5 entries from 40 to 44.
	 */
	private static DocumentList getNextBulk( DocumentList documents, int index, int n ) {
		DocumentList nextN = new DocumentList();
		for( int i = index; i < index + n && i < documents.size(); i = i + 1 ) {
			nextN.add( documents.get( i ) );
		}
		return nextN;
	}



	/**
	 * Falls back to standard output when the report has no application.
	 */
	private void log( String message ) {
		if( application != null ) {
			application.log( message );
		}
		else {
			System.out.println( message );
		}
	}



	/**
	 * Makes sure a column that refers to another column's value through a column_N variable is
	 * evaluated after that column. Referenced columns are built first, in the order
	 * TopologicalSort returns, and then all other columns in definition order. The row keeps the
	 * document's position in the list as its original index.
	 */
	private Row createRow( Document document, int originalIndex, Map<String, Value> variables ) {
		
		Row row = new Row( originalIndex );

		// column dependencies:

		List<Integer> variablesUsed = new ArrayList<>();
		Map<Integer, ColumnInfo> columnInfos = new HashMap<>();

		for( int i = 0; i < definition.size(); i = i + 1 ) {
			
			ReportColumn column = definition.get( i );
			if( column.isVisible() ) {
				Expression expression = column.getExpression();
				if( expression != null ) {
					Set<String> usedVariables = expression.getVariables();
					for( String variable : usedVariables ) {
						// column_N is 1-based: column_1 refers to index 0, so a third column using
						// column_1 gets a ColumnInfo for index 2 that depends on index 0.
						if( variable.startsWith( "column_" ) ) {
							try {
								// If the part after column_ cannot be read as a number, the
								// exception is caught and that variable is ignored.
								int index = Value.toInt( J.after( variable, "column_" ) ) - 1;
								variablesUsed.add( index );
								
								ColumnInfo columnInfo = columnInfos.get( i );
								if( columnInfo == null ) {
									columnInfo = new ColumnInfo( i, new ArrayList<>() );
									columnInfos.put( i, columnInfo );
								}
								
								columnInfo.add( index );
							}
							catch( Exception ex ) {
								// just do not use
							}
						}
					}
				}
			}
		}

		try {
			// Each column's dependency list is concatenated in the order the sort returns the
			// columns. On a cycle the list from the first pass is kept unchanged.
			List<ColumnInfo> sortedColumns
				= TopologicalSort.sort( columnInfos.values(), new ColumnDependency() );

			variablesUsed = new ArrayList<>();
			for( ColumnInfo columnInfo : sortedColumns ) {
				variablesUsed.addAll( columnInfo.dependsOnColumns );				
			}
		}
		catch( CircleException e ) {
			// ignored
		}


		// first handle columns where we have detected column_x; we do this to make sure
		// that this variable is correctly filled.
		for( Integer i : variablesUsed ) {
			
			// An index may appear more than once; makeColumn then runs again and the new cell
			// replaces the earlier one in the row.
			makeColumn( i , document, row, variables );
		}

		// now handle all other columns; if there are no explicit dependencies,
		// then this is the order in the document:
		for( int i = 0; i < definition.size(); i = i + 1 ) {

			// contains takes the autoboxed Integer and compares by equals, so each index named in
			// variablesUsed is skipped here.
			if( ! variablesUsed.contains( i ) ) {
				makeColumn( i, document, row, variables );
			}
		}

		return row;
	}



	/**
	 * Builds one cell: evaluates the column expression, converts its type to the target field,
	 * applies the value changes and value-based formats, and finally adds a link to the referenced
	 * document. Indexes beyond the definition and hidden columns get EMPTY_CELL.
	 */
	private void makeColumn( int i, Document document, Row row, Map<String, Value> variables ) {
		
		ReportColumn column = null;

		if( definition.size() > i ) {
			column = definition.get( i );
		}
		if( column != null && column.isVisible() ) {

			BasicParam param = getParam( column, document );

			DocumentTemplate targetTemplate = null;
			int targetIndex = -1;
			try {
				targetTemplate = column.getTargetTemplate(
						template, definition.getInternational(), application );
				
				targetIndex = column.getTargetIndex(
						template, definition.getInternational(), application );
			}
			catch( NoSuchPathException e ) {
				// just create without target
			}
			
			ReportCell cell = new ReportCell( i, targetTemplate, targetIndex, column );
			
			try {
				// Without a maximum age in the definition, figures of any age are accepted.
				double maxAgeInHours = Double.MAX_VALUE;
				
				if( definition.getMaxAge() != null ) {
					maxAgeInHours = definition.getMaxAge();
				}
				
				FigureAgeDefinition maxAge = new FigureAgeDefinition(
						maxAgeInHours, FigureAgeMode.REPORT_DISPLAY );

				
				DatedValue datedValue = null;
				
				Expression expression = column.getExpression();
				if( expression != null ) {
					// LazyVariables reads column_N from this same row, so it only sees cells
					// already set, which is why createRow evaluates referenced columns first.
					datedValue = expression.eval(
							null, param, true, maxAge,
							new LazyVariables( row ),
							! definition.getInternational() ); // linkedFields (simple!)

				}

				Value value = null;
				boolean valid = true;
				if( datedValue != null ) {
					value = datedValue.getValue();
					valid = datedValue.isValid();

					if( valid ) {
						//TODO column type should be applied also
						// for expressions not naming fields
						// but then ensure that MONEY columns keep their v2.0
						// MONEY SubType
						if( targetIndex != -1 && column.getFormula() == null ) {
							// convert the value to the type of the target field
							byte type = targetTemplate.getType( targetIndex );
							if( value.getType() != type ) {
								value = new Value( value, type );
							}
						}
					}
					
					// Keeps the earliest timestamp over all cells of all rows for
					// getFiguresTimestamp.
					figuresTimestamp = DateUtils.getMin( figuresTimestamp, datedValue.getTimestamp() );
				}

				// Invalid values skip the value changes and the formats, but they are still stored
				// in the cell below.
				if( valid ) {
					value = modifyValue( document, column, value );
					ValueBasedFormats formats = cell.getValueBasedFormats();
					ValueBasedFormat format = null;
					if( formats != null ) {
						// A matching format is attached to the cell, and when it carries text,
						// that text replaces the value.
						format = formats.evaluate( value, variables );
						if( format != null ) {
							cell.setFormat( format );
							if( format.getText() != null ) {
								value = new Value( format.getText() );
							}
						}
					}
				}
				
				// The Client and Flyer columns overwrite whatever the expression produced; if
				// reading the flyer folder fails, the value from above is kept.
				if( column.getFieldName().equals( "Client" ) ) {
					value = new Value( document.getClientId() );
				}
				
				if( column.getFieldName().equals( "Flyer" ) ) {
					Flyer flyer
					    = application.getComponentOfType( Flyer.class );
					try {
						Folder folder = flyer.getFolder( document, false );
						value = new Value( getFileNames( folder ) );
					}
					catch( Exception ex ) {
						// DO NOT LOG
					}
				}
				
				cell.setValue( value );
				cell.createFormattedValue( application, dateFormatCache, numberFormatCache );
			}
			catch( AccessException ex ) {
				cell.setValue( new Value( application.getCaption( "Access", "Access denied" ) ) );
				cell.setAccessDenied( true );
			}

			// The cell is stored before the link step below, so the changes made there reach the
			// cell in the row.
			row.set( i, cell );

			
			// link subDocument (some documents may not have a target document)
			// needed for hyperlinks:
			
			// link subDocument
			// (only for subdocuments)
			Expression linkExpression = definition.get( i ).getExpression();
			// Links are built from the first field of the column expression; columns without an
			// expression get no link.
			String fieldName = linkExpression == null ? null : linkExpression.getFirstField();
			if( fieldName != null ) {

				AccessManager accessManager
				    = application == null ? null : application.getAccessManager();
				// When the user may only see that the document exists and the field is not
				// descriptive, the value is replaced by the denial caption and no link is made.
				if( accessManager != null &&
					document.getApplication() != null && 
					accessManager.getAccess( document ) == Access.EXISTENCE &&
					! document.isDescriptive( document.getIndex( fieldName ) )) {
					// we may not see the target value!
					cell.setValue(
							new Value( application.getCaption("Value.AccessRights", "Access denied" ) ) );
				}
				else {
					try {
						boolean isTemplate = false;
						// TODO check if this works with normal templates
						Document linkedDocument = document.followLinks(
								fieldName, isTemplate,
								! definition.getInternational(), false, true );

						// The linked document becomes the cell's target for hyperlinks; not
						// finding it or lacking access leaves the cell without a link.
						if( linkedDocument == null ) {
							cell.setDocument( null );
						}			
						else {
							cell.setDocument( new DocumentLink( linkedDocument ) );
						}
					}
					catch( DataNotFoundException ex ) {
						// may be local template
					}
					catch( AccessException e ) {
						// access denied - no link!
					}
				}
			}

			
		}
		else {
			row.set( i, ReportCell.EMPTY_CELL );
		}
	}

	
	
	// this class makes column_x variables available
	// in lazy-load/late-load fashion, that is, the value is only used if it is
	// actually used by some expression.
	
	class LazyVariables implements Map<String, Value> {

		private Row row;

		public LazyVariables( Row row ) {
			this.row = row;
		}

		/**
		 * column_N returns the value of row cell N-1, so column_2 reads row.get(1), and null when
		 * that cell is not set yet. Any other name is looked up in the report's global variables.
		 */
		public Value getValue( String name ) {
			if( name.startsWith( "column_" ) ) {
				int index = Value.toInt( J.after( name, "column_" ) ) - 1;
				ReportCell cell = row.get( index );
				return cell != null ? cell.getValue() : null;
			}
			else {
				return Report.this.getGlobalVariables().get( name );
			}
		}

		/**
		 * Only get is meant to be used: size reports 0 while isEmpty reports false, and every
		 * other Map method throws UnsupportedOperationException.
		 */
		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean containsKey( Object key ) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean containsValue( Object value ) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Value get( Object key ) {
			return getValue( (String) key );
		}

		@Override
		public Value put( String key, Value value ) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Value remove( Object key ) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void putAll( Map<? extends String, ? extends Value> m ) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set<String> keySet() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Collection<Value> values() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set<java.util.Map.Entry<String, Value>> entrySet() {
			throw new UnsupportedOperationException();
		}

	}


	
	class ColumnDependency implements Dependency<ColumnInfo> {
		@Override
		public boolean depends( ColumnInfo item, ColumnInfo master ) {
			return item.dependsOnColumns.contains( master.column );
		}	
	}



	/**
	 * Pairs a column index with the 0-based indexes its expression reads through column_N
	 * variables.
	 */
	class ColumnInfo {
		int column;
		List<Integer> dependsOnColumns;
		public ColumnInfo( int column, List<Integer> dependsOnColumns ) {
			this.column = column;
			this.dependsOnColumns = dependsOnColumns;
		}
		public void add( int dependsOnColumn ) {
			dependsOnColumns.add( dependsOnColumn );
		}
		@Override
		public String toString() {
			return column + " -> " + dependsOnColumns;
		}
	}



	/**
	 * Turns the column's periodic mode into a figure range. SUM uses the report period from the
	 * definition and drops the interval; PERIODIC and ACCUMULATED keep the column's own period and
	 * interval. TOTAL, or no mode at all, keeps the default TOTAL range.
	 */
	private BasicParam getParam( ReportColumn column, Document document ) {
		
		TimePeriod timePeriod = column.getTimePeriod();
		
		PeriodicColumnMode periodicColumnMode = column.getPeriodicColumnMode();

		FigureRange range = FigureRange.TOTAL;
		TimeInterval timeInterval = column.getTimeInterval();
		
		if( periodicColumnMode == PeriodicColumnMode.TOTAL ) {
			range = FigureRange.TOTAL;
		}
		else if( periodicColumnMode == PeriodicColumnMode.SUM ) {
			range = FigureRange.PERIOD;
			timePeriod = new TimePeriod( definition.getPeriodStart(), definition.getPeriodEnd() );
			timeInterval = null;
		}
		else if( periodicColumnMode == PeriodicColumnMode.PERIODIC ) {
			range = FigureRange.PERIOD;
		}
		else if( periodicColumnMode == PeriodicColumnMode.ACCUMULATED ) {
			range = FigureRange.ACCUMULATED;
		}
			
		return new BasicParam(
				document,
				range,
				timeInterval, timePeriod,
				column.isFlat() );
	}
	

	
	/**
	 * Loaded once; with no application it is an empty HashMap, otherwise the application values.
	 */
	public Map<String, Value> getGlobalVariables() {
		if( globalVariables == null ) {
			if( application == null ) {
				globalVariables = new HashMap< String, Value >();
			}
			else {
				// TODO cache 30s.
				globalVariables = application.getApplicationValues();	
			}
		}
		return globalVariables;
	}


	

	/**
	 * Follows the column's field path to the document that holds the field, and when the field is
	 * found applies three steps in order: currency conversion, flyer file names, then autofill
	 * values, each working on the result of the one before. DataNotFoundException is logged and
	 * leaves the value unchanged; access errors reach the caller.
	 */
	private Value modifyValue( Document document, ReportColumn column, Value value ) throws AccessException {

		try {
			String fieldName = column.fieldName( application, false );

			Document linkedDocument = document.followLinks(
					fieldName, false, false, false, false );
			int index = document.getLinkedIndex( null, fieldName, false, false );
			if( index != -1 ) {
				value = convertToReportCurrency( value, linkedDocument, index );
				value = getFieldFlyerInfo( value, linkedDocument, index );
				value = getAutoFillCollection( value, linkedDocument, index );
			}
		}
		catch( DataNotFoundException ex ) {
			application.log( ex );
			// ignore (value is only modified)
		}
		
		return value;
	}

	

	private Value convertToReportCurrency( Value value,
			Document linkedDocument, int index ) {
		// Converts only non-null values, only with the MultiCurrency2 module, only for fields with
		// the MONEY subtype, and only when the document currency differs from the report currency.
		if( value != null && ! value.isNull() && application.hasModule( "MultiCurrency2" ) ) {

			try {
				DocumentField field = linkedDocument.getField( index );
				Value subType = field.getProperty( "SubType" );

				if( subType != null && subType.stringValue().equals( "MONEY" ) ) {

					String documentCurrency = MoneyField.getCurrency( application, linkedDocument );
					if( ! currency.equals( documentCurrency ) ) {
						MoneyExchange moneyExchange
						    = (MoneyExchange) application.getData( "MoneyExchange" );
						
						if( moneyExchange != null ) {
							// The rate is taken at the report period start, or at the current time
							// when the definition has no period start.
							DateTime date = definition.getPeriodStart() == null ? application.now() : definition.getPeriodStart();
							value = new Value( moneyExchange.convert(
									value.doubleValue(), documentCurrency, currency, date ) );							
						}
						else {
							application.log( "No MoneyExchange object available" );
						}
					}
				}
			}
			catch( NoExchangeRateException ex ) {
				// use unchanged value then
				application.log( ex );
			}
		}
		return value;
	}
	


	private Value getFieldFlyerInfo( Value value,
			Document linkedDocument, int index ) {
		try {
			// For fields marked FlyerFolderInfo, the value becomes the file names in the flyer
			// subfolder named like the field; any error leaves the value as it was.
			if( linkedDocument.getProperty( index, "FlyerFolderInfo", new Value( false ) ).booleanValue() ) {
				Flyer flyer
				    = application.getComponentOfType( Flyer.class );

				Folder folder = flyer.getFolder( linkedDocument, false );
				Folder fieldFolder = folder.getFolder( linkedDocument.getName( index ) );

				if( fieldFolder != null ) {
					value = new Value( getFileNames( fieldFolder ) );
				}
			}
		}
		catch( Exception ex ) {
			// DO NOT LOG
		}
		return value;
	}
	

	
	private Value getAutoFillCollection( Value value,
			Document linkedDocument, int index ) {
		
		// non persistent collection fields marked with AutoFillCollection
		// are filled with their available values
		
		if( linkedDocument.getType( index ) == Value.COLLECTION &&
			!linkedDocument.isPersistent( index ) &&
			linkedDocument.getProperty( index, "AutoFillCollection", new Value( false ) ).booleanValue() ) {
			value = new Value( linkedDocument.getField( index ).getAvailableValues( application ) );
		}
		return value;
	}

	
	
	// GroupFactory
	
	

	@Override
	public DataGroup createSubGroupFor( int parentGroupId ) {
		// Group ids follow aggregator positions. With three aggregators, the root -1 creates
		// compound group 0, group 0 creates compound group 1, and group 1 creates group 2, which
		// is simple because 2 >= 3 - 1. With one aggregator, the root's child 0 is already simple.
		int groupId = parentGroupId + 1;
		if( groupId >= aggregators.size() - 1 ) {
			return new SimpleDataGroup();
		}
		else {
			return new CompoundDataGroup( groupId, this );
		}
	}


	
	public ReportDefinition getDefinition() {
		return definition;
	}



	/**
	 * Needed after deserialization, because application is transient; it is also passed on to the
	 * document list.
	 */
	public void resetApplication( Application application ) {
		this.application = application;
		documents.resetApplication( application );
	}



	public DocumentList getDocuments() {
		return documents;
	}



	/**
	 * A CompoundReport gathers the templates of its parts; otherwise each document's template is
	 * added unless a global template exists for its datastore and type, and the set keeps each
	 * template once.
	 */
	public Set<DocumentTemplate> getExtraTemplates() {
		Set<DocumentTemplate> extraTemplates = new HashSet< DocumentTemplate >();
		
		if( this instanceof CompoundReport ) {
			for( Report report : (CompoundReport) this ) {
				extraTemplates.addAll( report.getExtraTemplates() );
			}
		}
		else {			
			for( Document document : documents ) {
				DocumentTemplate template = document.getTemplate();

				if( template != null ) {
					String datastoreName = template.getDatastore();
					String documentType = template.getType();
					
					if( Templates.getGlobalTemplate( datastoreName, documentType ) == null ) {
						// do not copy global templates ever
						extraTemplates.add( template );
					}
				}
			}
		}
		
		return extraTemplates;
	}



	/**
	 * Only the first document's template is kept, and only if it is an EarlyLoadTemplate; a
	 * compound report asks each part to do the same.
	 */
	public void keepEarlyLoadTemplate() {
		if( this instanceof CompoundReport ) {
			for( Report report : (CompoundReport) this ) {
				report.keepEarlyLoadTemplate();
			}			
		}
		else {
			if( documents.size() > 0 ) {
				DocumentTemplate template = documents.get( 0 ).getTemplate();
				if( template instanceof EarlyLoadTemplate ) {
					earlyLoadTemplate = (EarlyLoadTemplate) template;
				}

			}			
		}
	}



	/**
	 * Links every document's data to the kept template again; nothing happens when
	 * keepEarlyLoadTemplate found none.
	 */
	public void restoreEarlyLoadTemplate() {
		if( this instanceof CompoundReport ) {
			for( Report report : (CompoundReport) this ) {
				report.restoreEarlyLoadTemplate();
			}			
		}
		else {
			if( earlyLoadTemplate != null ) {
				for( Document document : documents ) {
					document.getData().link( earlyLoadTemplate );
				}			
			}
		}
	}



	/**
	 * Lists this folder's files, then those of each subfolder recursively. The ", " separator is
	 * only added before a subfolder's names when names exist already and that subfolder has files.
	 */
	private String getFileNames( Folder folder ) {
		String fileNames = CollectionUtils.toString( folder.getFiles(), ", " );
		Folder[] folders = folder.getFolders( false );
		for( int i = 0; i < folders.length; i = i + 1 ) {
			if( J.notEmpty( fileNames ) && folders[ i ].hasFiles( true ) ) {
				fileNames = fileNames + ", ";
			}
			fileNames = fileNames + getFileNames( folders[ i ] );
		}
		return fileNames;
	}



	public OutputFormat getOutputFormat() {
		return outputFormat;
	}



	public void setOutputFormat( OutputFormat outputFormat ) {
		this.outputFormat = outputFormat;
	}

	
	
	public static Report createReport(
			ReportDefinition reportDefinition,
			CollectionDocument collectionDocument, OutputFormat format,
			String urlBase, Document parameters ) throws ParseException {

		// Wraps the collection document and uses its application; the urlBase argument is not
		// passed on.
		return createReport(
				collectionDocument.getApplication(),
				reportDefinition,
				new DocumentList( collectionDocument ),
				format, parameters, null );
	}
	
	
	
	public static Report createReport(
			ReportDefinition reportDefinition,
			CollectionDocument reportData, byte format,
			String urlBase, Document parameters ) throws ParseException {

		// Converts the legacy byte format with OutputFormat.fromLegacy before delegating.
		return createReport(
				reportData.getApplication(),
				reportDefinition,
				new DocumentList( reportData ),
				OutputFormat.fromLegacy( format ), parameters, null );
	}



	public Translator getApplication() {
		// Returns the application typed only as a Translator.
		return application;
	}


	
	/**
	 * @return the template of the datastore used in this report.
	 */
	public DocumentTemplate getTemplate() {
		return template;
	}

}
