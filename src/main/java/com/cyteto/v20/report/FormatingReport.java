/*
 * Renders a report into PDF, RTF, HTML, XML, XLS, XLSX or CSV output by turning report elements
 * into formatting tokens and handing them to a writer chosen by the output format. The writer must
 * exist first, either created on the output stream by openWriter or set with setWriter. After
 * that, openDocument writes page settings, headers and titles, the table, header and cell methods
 * stream table tokens, and closeDocument and closeWriter finish the output. The writer and the
 * currently open table are instance state shared by all print methods. Formatter and BSM
 * exceptions are logged and rethrown as IOException, and the static printColumn renders one cell
 * from parameters alone so other classes can reuse it.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.Font;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.PaperSize;
import com.cyteto.v20.format.TokenList;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.Rectangle;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.itext.PdfWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.format.writer.view.HtmlWriter;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.base.ShowSum;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.util.Constants;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A base class for formatted reports.
 */
public class FormatingReport extends com.cyteto.v20.report.Report {
	
	private static final long serialVersionUID = 1L;
	

	/**
	 * The possible output formats.
	 */
	public enum Format {
		/**
		 * Within this class XML is written by the same HtmlWriter setup as HTML; only the file
		 * suffix from getFileSuffix differs.
		 */
		PDF, RTF, HTML, XLS, CSV, XML, XLSX
	};
	
	/**
	 * The output (writer). 
	 */
	private IOWriter writer;

	/**
	 * The report table that is being created here.
	 */
	private Table table;

	/**
	 * Default color for header background. Light gray.
	 */
	private Color headerBackground = new Color( 0xe0, 0xe0, 0xe0);

	/**
	 * Constants for available fonts.
	 */
	private static Constants fonts;

	/**
	 * Constants for available paper sizes.
	 */
	private static Constants paperSizes = new Constants( null, (byte)0 );

	/**
	 * The report sub title.
	 */
	private String reportSubTitle;

	/**
	 * The current output format.
	 */
	private Format format;

	/**
	 * The URL to the application generating this report. Relevant for output formats
	 * that have links, like HTML
	 */
	private String urlBase;

	/**
	 * Whether to show a link 'back to application' in HTML.
	 */
	private boolean showBackLink;
	
	/**
	 * If this flag is true, typed cells will be used.
	 */
	private boolean useTypedCells;
	
	/**
	 * The user's number format.
	 */
	private NumberFormat userNumberFormat;
	
	static {
		// Registers the paper size names a report definition may use, each mapped to the legacy
		// code that openDocument and openPage pass to setPaperSize through mapToByte.
		paperSizes.add( "A0", PaperSize.A0.toLegacy() );
		paperSizes.add( "A1", PaperSize.A1.toLegacy() );
		paperSizes.add( "A2", PaperSize.A2.toLegacy() );
		paperSizes.add( "A3", PaperSize.A3.toLegacy() );
		paperSizes.add( "A4", PaperSize.A4.toLegacy() );
		paperSizes.add( "A5", PaperSize.A5.toLegacy() );
		paperSizes.add( "A6", PaperSize.A6.toLegacy() );
		paperSizes.add( "A7", PaperSize.A7.toLegacy() );
		paperSizes.add( "A8", PaperSize.A8.toLegacy() );
		paperSizes.add( "A9", PaperSize.A9.toLegacy() );
		paperSizes.add( "A10", PaperSize.A10.toLegacy() );
		paperSizes.add( "B0", PaperSize.B0.toLegacy() );
		paperSizes.add( "B1", PaperSize.B1.toLegacy() );
		paperSizes.add( "B2", PaperSize.B2.toLegacy() );
		paperSizes.add( "B3", PaperSize.B3.toLegacy() );
		paperSizes.add( "B4", PaperSize.B4.toLegacy() );
		paperSizes.add( "B5", PaperSize.B5.toLegacy() );
		paperSizes.add( "LETTER", PaperSize.Letter.toLegacy() );
		paperSizes.add( "NOTE", PaperSize.Note.toLegacy() );
		paperSizes.add( "LEGAL", PaperSize.Legal.toLegacy() );
		paperSizes.add( "HALFLETTER", PaperSize.Halfletter.toLegacy() );
		paperSizes.add( "LEDGER", PaperSize.Ledger.toLegacy() );
		paperSizes.add( "_11X17", PaperSize._11x17.toLegacy() );
		
		// Font names are looked up by mapToByte both for the definition's default font and for the
		// sums font in printColumn.
		fonts = new Constants( null, Font.UNDEFINED );
		fonts.add( "Times", Font.TIMES );
		fonts.add( "Helvetica", Font.HELVETICA );
		fonts.add( "Courier", Font.COURIER );
	}
	
	/**
	 * Only stores the output options; no writer is created here, so openWriter or setWriter must
	 * run before anything is printed. The number format comes from the application's locale and is
	 * used later for duration cells.
	 */
	public FormatingReport( Application application, DocumentList documents,
			ReportDefinition definition, String reportSubTitle, Format format,
			String urlBase, boolean showBackLink, boolean useTypedCells, OutputFormat outputFormat ) throws ParseException {
		super( application, documents, definition, outputFormat );
		this.reportSubTitle = reportSubTitle;
		this.format = format;
		this.urlBase = urlBase;
		this.showBackLink = showBackLink;
		this.useTypedCells = useTypedCells;
		this.userNumberFormat = NumberFormat.getNumberInstance( application.getLocale() );
	}

	/**
	 * Opens the writer.
	 */
	protected void openWriter() throws IOException {
		// Each branch wraps the current output stream of out. HTML and XML share one HtmlWriter
		// setup, and XLS and XLSX share HSSFWriter, with the extra true argument only for XLSX. A
		// null or unlisted format reaches the else branch, for example producing "Unsupported
		// format id null", and that RuntimeException is not turned into an IOException.
		try {
			if ( format == Format.PDF ) {
				writer = new PdfWriter( out.getCurrentOutputStream() );
			} else if ( format == Format.RTF ) {
				writer = new RtfWriter( out.getCurrentOutputStream() );
			} else if ( format == Format.HTML ) {
				writer = new HtmlWriter( out.getCurrentOutputStream() );
				if ( application instanceof WebBasedApplication ) {
					((HtmlWriter)writer).setApplication( (WebBasedApplication)application );
				}
				((HtmlWriter)writer).setEncodingManager( getEncodingManager() );
			} else if ( format == Format.XML ) {
				writer = new HtmlWriter( out.getCurrentOutputStream() );
				if ( application instanceof WebBasedApplication ) {
					((HtmlWriter)writer).setApplication( (WebBasedApplication)application );
				}
				((HtmlWriter)writer).setEncodingManager( getEncodingManager() );
			} else if ( format == Format.XLS ) {
				writer = new HSSFWriter( out.getCurrentOutputStream() );
				((HSSFWriter)writer).setNewSheetForPageBreak( definition.getNewSheetForPageBreak() );
			} else if ( format == Format.XLSX ) {
				writer = new HSSFWriter( out.getCurrentOutputStream(), true );
				((HSSFWriter)writer).setNewSheetForPageBreak( definition.getNewSheetForPageBreak() );
			} else if ( format == Format.CSV ) {
				writer = new CsvWriter( out.getCurrentOutputStream() );
				// A null separator leaves the CsvWriter's own column separator in place.
				if ( definition.getCSVValueSeparator() != null ) {
					((CsvWriter)writer).setColSep( definition.getCSVValueSeparator() );
				}
				((CsvWriter)writer).setUseAlwaysQuots( definition.getUseAlwaysQuotes() );
			} else {
				throw new RuntimeException( "Unsupported format id " + format );
			}	
			
			// URL rewriting
			if ( application instanceof ServletApplication ) {
				// Runs after whichever branch created the writer, so the rewriter applies to every
				// format.
				writer.setUrlRewriter( (URLRewriter) application );
			}
			
		} catch ( BsmException ex ) {
			
			// Callers only ever see an IOException built from the exception's text; the original
			// exception goes to the application log.
			application.log(ex);
			throw new IOException( ex.toString() );
		}
	}
	
	/**
	 * Optional override; when it is left null, getEncodingManager falls back to the shared
	 * instance.
	 */
	private EncodingManager encodingManager;

	/**
	 * Returns the injected manager, or fetches EncodingManager.getInstance() once and caches it in
	 * the field for later calls.
	 */
	public EncodingManager getEncodingManager() {
		if ( encodingManager == null ) {
			encodingManager = EncodingManager.getInstance();
		}
		return encodingManager;
	}

	public void setEncodingManager(EncodingManager encodingManager) {
		this.encodingManager = encodingManager;
	}
	
	/**
	 * Prints header.
	 */
	protected void openDocument() throws IOException {
		
		// Document settings come from the definition, with the font size resolved by getFontSize.
		// The order matters for the output: document token, optional HTML back link, report
		// header, title block, then the authoring line.
		try {

			// header
			Document document = new Document();
			document.setLandscape( definition.landscapeMode() );
			document.setFont( fonts.mapToByte( definition.defaultFont() ) );
			document.setFontSize( getFontSize() );
			document.setPaperSize( paperSizes.mapToByte( definition.paperSize() ) );
			document.setShowPageNumber( definition.hasPageCounter() );
			if ( getPageHeader() != null ) {
				document.setHeader( getPageHeader().evaluate( getContext() ) );
			}
			if ( getPageFooter() != null ) {
				// PDF footers are stripped of tables with noTables(), while every other format
				// gets the evaluated footer as it is.
				if ( format == Format.PDF ) {
					document.setFooter( getPageFooter().evaluate( getContext() ).noTables() );
				} else {
					document.setFooter( getPageFooter().evaluate( getContext() ) );
				}
			}
			writer.write( document );

			// 'back to app' link
			if ( format == Format.HTML && showBackLink ) {
				// Only HTML gets the back link, and only when showBackLink was passed to the
				// constructor.
				writer.write( new Link( loc("Back to Application" ), urlBase ) );				
			}

			if ( getReportHeader() != null ) {
				// Nice tables are switched off just while the report header is written and then
				// back on; useNiceTables has no effect on writers other than HtmlWriter.
				useNiceTables( writer, false );  // report header e.g. for title page.
				writer.write( getReportHeader().evaluate( getContext() ) );
				useNiceTables( writer, true );
			}

			// No blank line before each title part, one after each unless the definition hides
			// spaces.
			generateTitle( false, true );

			// autoring information
			if ( definition.showAutoringInformation() ) {
				// The line joins the localized "generated by", the creator name from
				// getCreatorName and the application's current date-time string.
				writer.write( Text.line(
						loc("generated by") + " " + getCreatorName() + ", " + application.now().getDateTimeString() ) );
			}
			
		} catch ( BsmException ex ) {			
			application.log(ex);
			throw new IOException( ex.toString() );
		}
	}

	protected void openPage() throws IOException {
		
		// Mirrors openDocument but writes a Page token and prints no title block; printPageBreak
		// calls it to start each page after the first.
		try {

			// header
			Page page = new Page();
			page.setLandscape( definition.landscapeMode() );
			page.setFont( fonts.mapToByte( definition.defaultFont() ) );
			page.setFontSize( getFontSize() );
			page.setPaperSize( paperSizes.mapToByte( definition.paperSize() ) );
			page.setShowPageNumber( definition.hasPageCounter() );
			if ( getPageHeader() != null ) {
				page.setHeader( getPageHeader().evaluate( getContext() ) );
			}
			if ( getPageFooter() != null ) {
				if ( format == Format.PDF ) {
					page.setFooter( getPageFooter().evaluate( getContext() ).noTables() );
				} else {
					page.setFooter( getPageFooter().evaluate( getContext() ) );
				}
			}
			writer.write( page );

			// 'back to app' link
			if ( format == Format.HTML && showBackLink ) {
				writer.write( new Link( loc("Back to Application" ), urlBase ) );				
			}

			if ( getReportHeader() != null ) {
				useNiceTables( writer, false );  // report header e.g. for title page.
				writer.write( getReportHeader().evaluate( getContext() ) );
				useNiceTables( writer, true );
			}

			// autoring information
			if ( definition.showAutoringInformation() ) {
				writer.write( Text.line(
						loc("generated by") + " " + getCreatorName() + ", " + application.now().getDateTimeString() ) );
			}
			
		} catch ( BsmException ex ) {			
			application.log(ex);
			throw new IOException( ex.toString() );
		}
	}
	
	private String loc( String caption ) {
		// Captions are localized in the "Report" context for this application.
		return Loc.local( "Report", caption ).toString( application );
	}
	
	protected void insertSpace() throws IOException {
		try {
			// An empty text line serves as vertical spacing.
			writer.write( Text.line( "" ) );		
		} catch ( BsmException ex ) {			
			application.log(ex);
			throw new IOException( ex.toString() );
		}
	}

	/**
	 * Nothing to be printed here. 
	 */
	protected void printReportHeader() throws IOException {
		// nop
	}

	/**
	 * Nothing to be printed here. 
	 */
	protected void printReportFooter() throws IOException {
		// nop		
	}

	/**
	 * Closes the document.
	 */
	protected void closeDocument() throws IOException {
		
		// The query description is printed here only when the definition's setting equals
		// ShowSum.Below and a description exists; generateTitle handles the Above case.
		try {
			
			// query description (below)
			if ( definition.getShowQueryDescription() != null && 
				 definition.getShowQueryDescription().equals( ShowSum.Below.toString() ) &&
				 definition.getQueryDescription() != null ) {
				printQueryDescription( true, false );
			}
			
			// The writer's document is auto-closed first, and only then is the report footer
			// written.
			writer.autoClose( writer.getDocument() );
			
			// report footer
			Block footer = getReportFooter();
			if ( footer != null ) {
				useNiceTables( writer, false );
				writer.write( footer.evaluate( getContext() ) );
				useNiceTables( writer, true );
			}
			
		} catch ( FormatterException ex ) {
			application.log(ex);
			throw new IOException( ex.toString() );
		}		
	}

	/**
	 * Only HtmlWriter has a nice-tables switch; for any other writer this does nothing.
	 */
	private void useNiceTables(Writer writer,
			boolean value ) {
		if ( writer instanceof HtmlWriter ) {
			((HtmlWriter)writer).setNiceTables( value );
		}
	}

	/**
	 * Closes the document writer. 
	 */
	protected void closeWriter() throws IOException {
		
		try {
			// The writer is closed before out.finishFile(), so the writer's output is complete
			// before the file is finished.
			writer.close();
			out.finishFile();
		} catch ( FormatterException ex ) {
			application.log(ex);
			throw new IOException( ex.toString() );
		}
		
	}

	/**
	 * Nothing to be printed here. 
	 */
	protected void printPageHeader( int page ) throws IOException {
		// nop
	}

	protected void printTableHeader( int page ) throws IOException {
		
		try {
			// An index column adds one table column; for example, 5 visible columns with showIndex
			// give a table of 6 columns.
			int index = definition.showIndex() ? 1 : 0;

			table = new Table( definition.getVisibleColumns() + index );
			// RTF tables take 90 percent of the width, all other formats 100 percent.
			if ( format == Format.RTF ) {
				table.setWidthPercent( 90.0f );			
			} else {
				table.setWidthPercent( 100.0f );
			}
			table.setBorder( 2 );
			table.setCellspacing( 0 );
			table.setCellpadding( 2 );
			table.setCellpaddingTop( 0 );
			table.setCellpaddingRight( 4 );
			table.setCellpaddingBottom( 0 );
			table.setCellpaddingLeft( 4 );
			// The table is kept in a field so printTableFooter closes the same table; the header
			// must therefore be printed before the footer of the same table.
			writer.write( table );
			
		} catch ( FormatterException ex ) {
			application.log(ex);
			throw new IOException( ex.toString() );
		}		
	}

	protected void printTableFooter( int page ) throws IOException {
		
		try {
			// Closes the table stored by the most recent printTableHeader call.
			writer.close( table );			
		} catch ( FormatterException ex ) {
			application.log(ex);
			throw new IOException( ex.toString() );
		}
		
	}

	/**
	 * Nothing to be printed here. 
	 */
	protected void printPageFooter(int page) throws IOException {
		// nop		
	}

	/**
	 * Nothing to be printed here. 
	 */
	protected void printPageCounter( int page ) throws IOException {
		// nop
	}

	protected void printColumnHeader( int column ) throws IOException {
	
		try {
			// Header cells get a border, the light gray header background and top alignment, plus
			// a width percentage when the column defines one. The cell is opened, filled with the
			// header text and closed again.
			ReportColumn reportColumn = definition.get( column );			
			
			Cell cell = new Cell();
			cell.setBorder( 1 );
			cell.setHeader( true );
			cell.setVAlign( Rectangle.TOP );
			cell.setAlign( (byte)1 );
			cell.setBackgroundColor( headerBackground );
			if ( reportColumn.getColumnWidth() != null ) {
				cell.setWidthPercent( reportColumn.getColumnWidth().floatValue() );
			}
			writer.write( cell );
			
			Text text = new Text( getColumnHeader( column, true ) );
			writer.write( text );
			writer.close( cell );

		} catch ( FormatterException ex ) {
			application.log(ex);
			throw new IOException( ex.toString() );
		}

	}

	protected void printExtraHeader( ExtraRowCell headerCell ) throws IOException {
		
		try {
			Cell cell = new Cell();
			// An extra header cell spans as many columns as the ExtraRowCell reports, styled like
			// an ordinary column header.
			cell.setColSpan( headerCell.getColSpan() );
			cell.setBorder( 1 );
			cell.setHeader( true );
			cell.setVAlign( Rectangle.TOP );
			cell.setAlign( (byte)1 );
			cell.setBackgroundColor( headerBackground);
			writer.write( cell );
			
			Text text = new Text( headerCell.getText());
			writer.write( text );
			writer.close( cell );

		} catch ( FormatterException ex ) {
			application.log(ex);
			throw new IOException( ex.toString() );
		}

	}

	/**
	 * Nothing to be printed here. 
	 */
	protected void printLineStart( boolean isHeader ) throws IOException {
		// nop
	}

	/**
	 * Nothing to be printed here. 
	 */
	protected void printLineEnd( boolean isHeader ) throws IOException {
		// nop
	}

	protected void printIndex( byte id ) throws IOException {
		
		// Ids 0 and 1 both print "=", id 2 prints "#", and any other id prints no cell at all.
		if ( id == 0 ) {
			
			printIndex( "=" );

		} else if ( id == 1 ) {
			
			printIndex( "=" );

		} else if ( id == 2 ) {
			
			printIndex( "#" );			
		}
		
	}

	protected void printIndex( String caption ) throws IOException {
		
		String key = caption;
		// Index cells go through the private printColumn with strong and right alignment set and
		// no width, so they are shaded like headers.
		printColumn( key, true, true, null );
		
	}

	protected int printColumn(
			ReportCell cell, 
			boolean formatAsSum, 
			Value rowIndexValue, 
			List<Value> discriminatorValues ) throws IOException {
		
		// Passes this report's writer, format, URL base and number settings to the shared static
		// renderer.
		return printColumn(
				application, 
				writer, 
				definition, 
				format, 
				urlBase, 
				cell, 
				formatAsSum, 
				rowIndexValue, 
				discriminatorValues, 
				useTypedCells,
				userNumberFormat );
	}
	
	/**
	 * Prints a column. Factored out to allow usage from other, specialized classes.
	 */
	public static int printColumn( 
			Application application,
			Writer writer,
			ReportDefinition definition,
			Format reportFormat,
			String urlBase,
			ReportCell cell, 
			boolean formatAsSum, 
			Value rowIndexValue, 
			List<Value> discriminatorValues,
			boolean useTypedCells,
			NumberFormat userNumberFormat ) throws IOException {

		// Either tableCell ends up as a cell that carries its own value, or content collects
		// tokens to write inside a plain Cell. Styling is applied afterwards, then the cell is
		// written, then any content tokens, and finally non-simple cells are closed.
		try {
			Cell tableCell = null;
			TokenList content = null;
	
			Value value = cell.getValue();
			// Defaulting to STRING keeps the later type checks safe when the value is null.
			byte type = Value.STRING;
			if ( value != null )
				type = value.getType();
	
			// no value?
			if ( value == null || value.isNull() ) {
				
				// A missing or null value still becomes a styled, bordered cell, just with empty
				// text.
				tableCell = new SimpleCell( "" );
			
			// document ?
			} else if ( type == Value.DOCUMENT_LINK ) {
				
				DocumentLink link = value.documentLinkValue();
				// The caption is read before the link's document reference is cleared, so the
				// caption is not affected by that clearing.
				String linkText = application.getCaption( link, false ); 
				link.setDocument( null );
				
				// link to the document
				content = new TokenList();
				if ( cell.getLinkingAllowed() ) {					

					// The target is urlBase plus "?show=" plus the link's string form; with
					// urlBase "/app" it becomes "/app?show=" followed by the link text.
					String reference = urlBase + "?show=" + link.toString();
					content.add( new Link( linkText, reference ) );					
				} else {
					content.add( new Text( linkText ) );
				}

			// collection ?
			} else if ( type == Value.COLLECTION ) {

				// The token list is created with the definition's collection display setting, and
				// each collection element adds exactly one token.
				content = new TokenList( definition.getCollectionDisplay() );
				ValueList collection =  value.collectionValue();
				for ( int i = 0; i < collection.size(); i++ ) {
					Value cellValue = collection.get(i);
					
					// collection of documents?
					if ( cellValue.getType() == Value.DOCUMENT_LINK ) {

						DocumentLink link = cellValue.documentLinkValue();
						String linkText = application.getCaption( link, false );
												
						// link to the document
						if ( cell.getLinkingAllowed() ) {					
							// A null link still produces a Link, but with an empty reference
							// instead of a show URL.
							String reference = ( "" );
							if ( link != null ) {
								reference += urlBase + "?show=" + link.toString();
							}
							content.add( new Link( linkText, reference ) );
						} else {
							content.add( new Text( linkText ) );
						}

					// collection of non-document items
					} else {
						
						// Non-document items use the cell's template field: a field preferring
						// URLs becomes an external link whose text and target are both the value,
						// and otherwise the field formats the value. Without a template the
						// value's plain string form is used.
						DocumentTemplate template = cell.getTemplate();
						int fieldIndex = cell.getIndex();
						if ( template != null ) {
							DocumentField field = template.getField( fieldIndex );
							boolean preferUrl = field.getProperties().getPreferUrl();
							if ( preferUrl ) {
								content.add( new Link( cellValue.stringValue(), cellValue.stringValue(), "externalLink" ) );
							} else {
								content.add( new Text( field.formatAndLocalize( application, cellValue ) ) );
							}
						} else {
							content.add( new Text( cellValue + "" ) );
						}
					}
				}

			} else {

				// Scalar values follow one of three paths: key field as link, typed cells, or
				// preformatted text.
				DocumentLink link = cell.getDocumentLink();
				
				// key field shown as link to the document
				if ( definition.showIdAsLink() && link != null && cell.getIndex() != -1 && cell.getTemplate().isKey( cell.getIndex() ) ) {

					// This path is taken only when showIdAsLink is on, a document link exists, the
					// cell has a real field index and the template marks that field as a key; the
					// link text is the field's formatted value.
					String linkText = cell.getTemplate().getField( cell.getIndex() ).formatAndLocalize( application, value ); 
					String reference = urlBase + "?show=" + link.toString();
					content = new TokenList();
					content.add( new Link( linkText, reference ) );					

				// true typed cells?
				} else if ( useTypedCells ) {					

					// The empty cell set for index -1 is replaced by the type branches below
					// whenever the value's type matches one of them.
					if ( cell.getIndex() == -1 ) {
						tableCell = new SimpleCell( "" );
					}
					
					// Types not handled in this chain leave tableCell null, so a bare Cell without
					// content is written later.
					if ( type == Value.STRING ) {
						
						DocumentTemplate template = cell.getTemplate();
						DocumentField field = null;
						if ( template != null ) {
							field = template.getField( cell.getIndex() );
						}
						if ( field != null ) {
							tableCell = new SimpleCell( 
									field.formatAndLocalize( application, value ) );
						} else {
							tableCell = new SimpleCell( value + "" ); 
						}
						
					} else if ( type == Value.INTEGER ) {
						
						// Integers and floats stay numeric and carry the cell's number format,
						// rather than being turned into text here.
						tableCell = new SimpleCell( value.intValue(), cell.getNumberFormat() );
						
					} else if ( type == Value.FLOAT ) {
						
						tableCell = new SimpleCell( value.doubleValue(), cell.getNumberFormat() );
						
					} else if ( type == Value.DATE ||					
							type == Value.DATETIME ||
							type == Value.TIME ) {
						
						// Only spreadsheet formats get the value type and a format pattern with
						// the timestamp; other writers get just the milliseconds.
						if ( reportFormat == Format.XLS ||
								reportFormat == Format.XLSX ) {
							tableCell = new SimpleCell( value.dateTimeValue().getTime(), type, getFormatPattern( cell, type ) );
						} else {
							tableCell = new SimpleCell( value.dateTimeValue().getTime() ); 
						}
						
					} else if ( type == Value.BOOLEAN ) {
						
						tableCell = new SimpleCell( value.booleanValue() );
					}
					
				} else {
					
					// String version present?
					if ( cell.getFormattedValue() != null ) {

						// A preformatted value on the cell takes precedence over any template
						// formatting.
						tableCell = new SimpleCell( cell.getFormattedValue().stringValue() );
						
					} else if ( cell.getTemplate() != null && cell.getIndex() != -1 ) {
	
						DocumentTemplate template = cell.getTemplate();
						int fieldIndex = cell.getIndex();
	
						DocumentField field = template.getField( fieldIndex );
						// Fields whose SubType property is "DURATION" are rendered by
						// StringUtils.formatDuration with the argument 2, the classic or
						// industrial style chosen by the definition, and the user's locale number
						// format.
						Value subType = field.getProperty( "SubType" );
						if ( subType != null && subType.stringValue().equals( "DURATION" ) ) {
																				
							tableCell = new SimpleCell( 
									StringUtils.formatDuration( value.doubleValue(), 2, 
											definition.getClassicDurationFormat() ? 
													DurationDisplayStyle.CLASSIC : 
													DurationDisplayStyle.INDUSTRIAL,
											userNumberFormat ) );
						} else {							
							boolean preferUrl = field.getProperties().getPreferUrl();
							if ( preferUrl ) {
								content = new TokenList();
								content.add( new Link( value.stringValue(), value.stringValue(), "externalLink" ) );
							} else {
								tableCell = new SimpleCell( field.formatAndLocalize( application, value ) );
							}
						}
						
					} else {
		
						// show infinite or NaN doubles as a localized caption
						if ( value.getType() == Value.FLOAT && ( Double.isInfinite( value.doubleValue() ) || Double.isNaN( value.doubleValue() ) ) ) {
							// Infinite or NaN floats are replaced by the caption from the "System"
							// context whose key is the value's string form.
							value = new Value( application.getCaption( "System", value.toString() ) );
						}
						
						tableCell = new SimpleCell( value + "" );		
					}
				}				
			}
			
			// When only content tokens were built, a plain Cell wraps them and is closed after the
			// content has been written.
			if ( tableCell == null ) {
				tableCell = new Cell();
			}


			// negative value?
			if ( value != null && ( type == Value.INTEGER || type == Value.FLOAT ) && value.floatValue() < 0.0 ) {

				// Negative numbers are shown in red, for example -3 or -0.5; an individual format
				// colour set below overrides this.
				tableCell.setForegroundColor( Color.red );
			}

			// individual formats
			ValueBasedFormat format = cell.getFormat();
			if ( format != null && format.getForegroundColor() != null ) {
				tableCell.setForegroundColor( format.getForegroundColor() );
			}
			if ( format != null && format.getBackgroundColor() != null ) {
				tableCell.setBackgroundColor( format.getBackgroundColor() );
			}

			// Sum cells take bold and italic from the definition; a sums background replaces any
			// individual background, the font size applies only when above 0, and the font applies
			// only when a name is set.
			if ( formatAsSum ) {
				tableCell.setBold( definition.sumsBold() );
				tableCell.setItalic( definition.sumsItalic() );
				if ( definition.sumsBackgroundColor() != null ) {
					tableCell.setBackgroundColor( definition.sumsBackgroundColor() );
				}
				float sumsFontSize = definition.getSumsFontSize();
				if ( sumsFontSize > 0.0f ) {
					tableCell.setFontSize( sumsFontSize );
				}
				String sumsFont = definition.getSumsFont();
				if ( J.notNull( sumsFont ) ) {
					tableCell.setFont( fonts.mapToByte( sumsFont ) );
				}
			}
			tableCell.setBorder( 1 );
			// Alignment code 3 is the same code the index cells use when right alignment is
			// requested.
			if ( alignRight( value ) ) {
				tableCell.setAlign( (byte)3 );
			}
			tableCell.setVAlign( Rectangle.TOP );
	
			if ( cell.getColumnWidth() != null ) {
				tableCell.setWidthPercent( cell.getColumnWidth().floatValue() );
			}

			if ( definition.getWrapTextInCells() ) {
				tableCell.setWrapText( true );
			}

			// The cell must be written before its content tokens so the tokens land inside it.
			writer.write( tableCell );
	
			// actual content
			for ( int i = 0; content != null && i < content.size(); i++ ) {
	
				writer.write( content.get( i ) );
			}
	
			// A SimpleCell carries its own value and is not closed; every other cell opened above
			// is closed here.
			if ( !( tableCell instanceof SimpleCell ) ) {
				writer.close( tableCell );
			}
			
		} catch ( FormatterException ex ) {
			application.log(ex);
			throw new IOException( ex.toString() );
		}

		// The result is 1 on every path that does not throw.
		return 1;
	}

	/**
	 * Uses the cell's number format as the date pattern when it is set; otherwise DATETIME gets
	 * "dd.MM.yyyy HH:mm:ss" and other types get "dd.MM.yyyy".
	 */
	private static String getFormatPattern(ReportCell cell, byte type) {
		String pattern = cell.getNumberFormat();
		if ( J.isNull( pattern ) ) {
			pattern = ( type == Value.DATETIME ) ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy";
		}
		return pattern;
	}
	
	/**
	 * Writes a single text cell; strong only adds the header background, without bold, and a null
	 * text becomes six spaces.
	 */
	private void printColumn( String text, boolean strong, boolean alignRight, Double columnWidth ) throws IOException {
		
		try {		
			Cell cell = new Cell();
			cell.setBorder( 1 );
			if ( alignRight ) {
				cell.setAlign( (byte)3 );
			}
			cell.setVAlign( Rectangle.TOP );
			if ( strong ) {
				cell.setBackgroundColor( headerBackground );
			}
			if ( columnWidth != null ) {
				cell.setWidthPercent( columnWidth.floatValue() );
			}
			writer.write( cell );
	
			Text textToken = new Text( text == null ? "      " : text );
			writer.write( textToken );
			writer.close( cell );
		} catch ( FormatterException ex ) {
			application.log(ex);
			throw new IOException( ex.toString() );
		}
	}

	/**
	 * Maps each format to its file extension; a format not listed here throws a RuntimeException.
	 */
	protected String getFileSuffix() {
		
		if ( format == Format.PDF ) {
			return( ".pdf" );
		} else if ( format == Format.RTF ) {
			return( ".rtf" );
		} else if ( format == Format.HTML ) {
			return( ".html" );
		} else if ( format == Format.XLS ) {
			return( ".xls" );
		} else if ( format == Format.XLSX ) {
			return( ".xlsx" );
		} else if ( format == Format.CSV ) {
			return( ".csv" );
		} else if ( format == Format.XML ) {
			return( ".xml" );
		}

		throw new RuntimeException( "Unsupported format id " + format );
	}

	/**
	 * Nothing to be returned here.
	 */
	protected String getFileHeader() {
		// nop
		return "";
	}

	/**
	 * Nothing to be returned here.
	 */
	protected String getFileFooter() {
		// nop
		return "";
	}

	/**
	 * Always true for this class.
	 */
	protected boolean multiPage() {
		return true;
	}

	/**
	 * Returns null until openWriter or setWriter has provided a writer.
	 */
	public IOWriter getWriter() {
		return writer;
	}

	public void setWriter( IOWriter writer ) {
		this.writer = writer;
	}
	
	/**
	 * Font size falls back in three steps: the definition's value, then the DefaultReportFontSize
	 * system property, then 10. For example a definition size of 0 with the property "12" gives
	 * 12, while the property "abc" logs a warning and gives 10, and so does the property "0".
	 */
	private float getFontSize() {
		float fontSize = definition.defaultFontSize();
		if ( fontSize == 0.0f ) {
			String defaultReportFontSize = System.getProperty( "DefaultReportFontSize" );
			if ( defaultReportFontSize != null ) {
				try {
					fontSize = Float.parseFloat( defaultReportFontSize );
				} catch ( NumberFormatException ex ) {
					Logger.getLogger("bsm").warn( "DefaultReportFontSize is defined as '" + System.getProperty( "DefaultReportFontSize" ) + "' (Visual_Default), which is not a parseable float number." );
				}
			}
		}
		if ( fontSize == 0.0f ) {
			fontSize = 10;					
		}
		return fontSize;
	}
	
	private String getCreatorName() {

		// The directory service maps the application user to its own user object; when that works,
		// the DisplayName property is read using the user's client access mask, and if no name
		// results the user's description is used instead.
		User user = application.getUser();
		String creatorName = null;
		
		// obtain username
		DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );			
		Object applicationUser = directoryService.remapUser( user );
		if ( applicationUser != null ) {
			creatorName = directoryService.getProperty( user.getClientAccessMask(), applicationUser, "DisplayName" );
		}			
		if ( creatorName == null ) {
			creatorName = application.getUser().getDescription();
		}
		
		return creatorName;
	}

	/**
	 * Writes up to four parts in order: query name, title, sub title and the query description
	 * when it is set to appear above. Each part is optionally framed by blank lines unless the
	 * definition hides spaces, and formatter errors are left to the caller.
	 */
	protected void generateTitle( boolean emptyLineBefore, boolean emptyLineAfter ) throws FormatterException {

		// query name
		if ( definition.getQueryName() != null ) {

			if ( emptyLineBefore && !definition.hideSpaces() ) {
				writer.write( Text.line( "" ) );
			}
			
			// can be a formatted caption
			String name = definition.getQueryName();
			// The query name is localized in the query context before being printed bold in the
			// title font size.
			String nameTranslated = Loc.query( name ).toString( application );
			
			Text queryNameText = Text.line( nameTranslated );
			queryNameText.setBold( true );
			queryNameText.setFontSize( definition.titleFontSize() );
			writer.write( queryNameText );
			
			if ( emptyLineAfter && !definition.hideSpaces() ) {
				writer.write( Text.line( "" ) );
			}
		}
		
		// title
		if ( definition.showTitle() ) {			

			String title = definition.getTitle( application );
			// A null or empty title prints nothing at all, including no surrounding blank lines.
			if ( title != null && !title.isEmpty() ) {
				
				if ( emptyLineBefore && !definition.hideSpaces() ) {
					writer.write( Text.line( "" ) );
				}
				
				Text titleText = Text.line( title );
				titleText.setBold( true );
				titleText.setFontSize( definition.titleFontSize() );
				writer.write( titleText );
				
				if ( emptyLineAfter && !definition.hideSpaces() ) {
					writer.write( Text.line( "" ) );
				}
			}
		}

		// report sub title
		if ( reportSubTitle != null ) {
			
			if ( emptyLineBefore && !definition.hideSpaces() ) {
				writer.write( Text.line( "" ) );
			}

			writer.write( Text.line( reportSubTitle ) );

			if ( emptyLineAfter && !definition.hideSpaces() ) {
				writer.write( Text.line( "" ) );
			}					
		}

		// query description (above)
		if ( definition.getShowQueryDescription() != null && 
			 definition.getShowQueryDescription().equals( ShowSum.Above.toString() ) &&			
			 definition.getQueryDescription() != null ) {
			// Only the Above setting is handled here; closeDocument prints the Below case.
			printQueryDescription( emptyLineBefore, emptyLineAfter );
		}
	}
	
	private void printQueryDescription( 	
			boolean emptyLineBefore, 
			boolean emptyLineAfter ) throws FormatterException {

			// Shares the title font size but is not bold, unlike the query name and title.
			if ( emptyLineBefore && !definition.hideSpaces() ) {
				writer.write( Text.line( "" ) );
			}

			String description = definition.getQueryDescription();
			Text descriptionText = Text.line( description );
			descriptionText.setFontSize( definition.titleFontSize() );
			writer.write( descriptionText );
			
			if ( emptyLineAfter && !definition.hideSpaces() ) {
				writer.write( Text.line( "" ) );
			}
	}
	
	/**
	 * Prints a single line text.
	 */
	protected void printText( String text ) throws IOException {

		// The text is written as one line into the current position of the writer.
		Text titleText = Text.line( text );
		try {
			writer.write( titleText );			
		} catch ( FormatterException ex ) {			
			application.log(ex);
			throw new IOException( ex.toString() );
		}
		
	}

	protected void printPageBreak() throws IOException {
		try {			
			// Closes the current document content and starts a fresh Page token with headers and
			// footers; a failure here goes to BSM.fatal instead of being rethrown as IOException.
			writer.autoClose( writer.getDocument() );
			openPage();				
		} catch ( FormatterException ex ) {
			BSM.fatal( ex, "Error printing page break" );
		}
	}

	/**
	 * Writes a report into a writer supplied by the caller, skipping openWriter and openDocument.
	 * Reports with no visible columns produce nothing. closeWriter is not called, so the writer
	 * stays open for the caller.
	 */
	public static void write( FormatingReport report, IOWriter writer, boolean generateTitle ) throws ApplicationException, IOException {

		// only reports with visible columns
		if ( report.getDefinition().getVisibleColumns() > 0 ) {
			report.setWriter( writer );
			if ( generateTitle ) {
				try {					
					// The title gets a blank line before each part and none after; formatter
					// errors here are ignored so the main body is still written.
					report.generateTitle( true, false );
				} catch ( FormatterException ex ) {
					// ignore
				}
			}
			report.generateMain();									
			report.closeDocument();
		}
	}

	@Override
	protected void headerWasPrinted() {
		// The writer fixes the header only when the definition asks for it, after the base report
		// signals that the header has been printed.
		if ( getDefinition().getFixHeader() ) {
			writer.fixHeader();
		}
	}
	
}
