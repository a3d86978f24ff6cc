/*
 * Produces a report by filling an OpenOffice template instead of writing a text stream. The base
 * report calls printColumn for each cell, and each call stores the cell's text in templateReplacer
 * under a table position and under a column placeholder. generateMain adds the report header and
 * footer tokens to the same replacer. generateExit then chooses the template file, which can be
 * client specific, and has TemplateProcessor render it through the pooled OpenOffice connection
 * into a file in the target directory. The stream-writing hooks of the base class are left empty
 * because all output flows through templateReplacer. generateExit reads the directory stored by
 * generateInit, so generateInit must run first.
 */
package com.cyteto.v20.openoffice.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.format.token.NamedToken;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CollectionDisplay;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a report from a document template that is located in the OpenOffice template path.
 */
public class OpenOfficeReport extends FormatingReport {


	private static final long serialVersionUID = 1L;


	/**
	 * Starts without a document. setTemplateReplacer can replace it, and it must be set before
	 * generation starts, because every cell is written into it.
	 */
	private TemplateReplacer templateReplacer = new TemplateReplacer( (Document)null );


	/**
	 * Is used to fill a dummy table in the odt-document. The Fields for the odt-document have then
	 * to point to these values
	 */
	public static final String STANDARD_TABLE_PREFIX = "Tabelle";


	/**
	 * Directory the report file is written to
	 */
	private String targetPath;


	/**
	 * Mark columns that are supposed to be filled by an OO formula
	 */
	public static final String FORMULA_PLACEHOLDER_PREFIX = "FORMULA_";


	public TemplateReplacer getTemplateReplacer() {
		return this.templateReplacer;
	}


	public void setTemplateReplacer( TemplateReplacer templateReplacer ) {
		this.templateReplacer = templateReplacer;
	}


	public OpenOfficeReport(
		Application application,
		DocumentList documents,
		ReportDefinition definition,
		String urlBase,
		OutputFormat outputFormat
	) throws ParseException {
		super( application, documents, definition, null, null, urlBase, false, false, outputFormat );
	}


	/**
	 * Converts one cell into text and writes it into the replacer. Document links become their
	 * captions, and collections are joined as set by the definition's CollectionDisplay. An
	 * explicit number format is applied as a date or number pattern, and otherwise a template
	 * field can format the value. The text gets any format prefix from attachFormats and is stored
	 * twice: under the 1-based column number and under the column's field name.
	 */
	@Override
	protected int printColumn(
		ReportCell cell,
		boolean formatAsSum,
		Value rowIndexValue,
		List<Value> discriminatorValues
	) throws IOException {

		// Get the correct cell
		String placeholderReplacement = "";

		Value value = cell.getValue();
		// A missing or null value leaves the text empty, but both placeholders are still replaced
		// with "".
		if ( ( value != null ) && ( value.isNull() == false ) ) {

			byte type = value.getType();

			// Link? (type 8)
			if ( type == Value.DOCUMENT_LINK ) {
				DocumentLink link = value.documentLinkValue();
				placeholderReplacement = application.getCaption( link, false );
			}
			// Collection (type 7)
			else if ( type == Value.COLLECTION ) {

				CollectionDisplay collectionDisplay = definition.getCollectionDisplay();

				StringBuffer s = new StringBuffer();
				ValueList collection = value.collectionValue();
				for ( int i = 0; i < collection.size(); i++ ) {

					Value v = collection.get( i );

					if ( ( collectionDisplay != null ) &&
						( collectionDisplay == CollectionDisplay.Numbered ) ) {
						// With Numbered display every element gets a 1-based prefix, so a list of
						// a and b gives "1: a" followed by "2: b".
						s.append( ( i + 1 ) + ": " );
					}

					String s1 = "";
					if ( v.getType() == Value.DOCUMENT_LINK ) {
						DocumentLink link = v.documentLinkValue();
						s1 = application.getCaption( link, false );
					} else {
						// Elements that are not links are formatted by the cell's template field.
						// Without a template they fall back to their string form.
						DocumentTemplate template = cell.getTemplate();
						int index = cell.getIndex();
						if ( template != null ) {
							DocumentField field = template.getField( index );
							s1 = field.formatAndLocalize( application, v );
						} else {
							s1 = "" + v;
						}
					}

					// Append it to the string buffer
					s.append( s1 );

					// A separator goes only between elements. With CommaSeparated, a, b and c give
					// "a, b, c". With no display setting they run together as "abc". Numbered
					// takes the final else branch, so it gives "1: a 2: b".
					if ( ( collectionDisplay != null ) && ( i < ( collection.size() - 1 ) ) ) {
						String sep;
						if ( collectionDisplay == CollectionDisplay.CommaSeparated )
							sep = ", ";
						else if ( collectionDisplay == CollectionDisplay.SemicolonSeparated )
							sep = "; ";
						else if ( collectionDisplay == CollectionDisplay.NewLineSeparated )
							sep = "\n";
						else if ( collectionDisplay == CollectionDisplay.TabSeparated )
							sep = "\t";
						else
							sep = " ";

						s.append( sep );
					}
				}

				placeholderReplacement = s.toString();
			}
			// Special number format?
			else if ( cell.getNumberFormat() != null ) {
				String formatString = cell.getNumberFormat();
				if ( Value.isDate( value ) ) {
					// Formatters are cached per pattern string in dateFormatCache and
					// numberFormatCache, so each pattern is parsed once.
					DateFormat dateFormat = dateFormatCache.get( formatString );
					if ( dateFormat == null ) {
						dateFormat = new SimpleDateFormat( formatString );
						dateFormatCache.put( formatString, dateFormat );
					}
					// DateFormat.format treats a Number as epoch milliseconds. The double is cut
					// to a long, so any fraction of a millisecond is lost.
					placeholderReplacement = dateFormat.format( Double.valueOf( value.doubleValue() ) );
				} else {
					NumberFormat numberFormat = numberFormatCache.get( formatString );
					if ( numberFormat == null ) {
						numberFormat = new DecimalFormat( formatString );
						numberFormatCache.put( formatString, numberFormat );
					}
					// DecimalFormat uses the default locale's symbols, so under an English locale
					// the pattern "#,##0.00" turns 1234.5 into "1,234.50".
					placeholderReplacement = numberFormat.format( value.doubleValue() );
				}
			}
			// Special display
			else if ( ( cell.getTemplate() != null ) && ( cell.getIndex() != -1 ) ) {
				DocumentTemplate template = cell.getTemplate();
				int index = cell.getIndex();
				DocumentField field = template.getField( index );

				Value subType = field.getProperty( "SubType" );
				if ( ( subType != null ) && subType.stringValue().equals( "DURATION" ) ) {

					// Durations are formatted in the report's duration style
					placeholderReplacement = StringUtils.formatDuration( value.doubleValue(), 2,
						definition.getClassicDurationFormat() ? DurationDisplayStyle.CLASSIC
							: DurationDisplayStyle.INDUSTRIAL );
				} else {
					// Generic output using template
					placeholderReplacement = field.formatAndLocalize( application, value );
				}
			}

			// Check if the value is a number (type 1 or 2) and is negative
			boolean printRed =
				( ( type == Value.INTEGER ) || ( type == Value.FLOAT ) ) && value.floatValue() < 0;

			// Negative INTEGER and FLOAT values get a red foreground prefix, followed by any
			// value-based and sum formats of the cell.
			placeholderReplacement =
				attachFormats( placeholderReplacement, printRed, cell.getFormat(), formatAsSum,
					definition );
		}

		// Create a position identifier
		int columnIndex = cell.getColumn();
		ReportColumn reportColumn = definition.get( columnIndex );
		String placeholder = reportColumn.fieldName( application, false );

		// If the placeholder is a formula, we have to set a dummy placeholder
		if ( reportColumn.getFormula() != null ) {
			// Formula columns are addressed by a dummy 1-based name instead of their field name,
			// so the column at index 2 becomes "FORMULA_3".
			placeholder = FORMULA_PLACEHOLDER_PREFIX + ( columnIndex + 1 );
		}
		// Square brackets are removed from the placeholder, so "[Amount]" becomes "Amount".
		placeholder = placeholder.replace( "[", "" ).replace( "]", "" );

		// Without a configured table name the cell goes to "Tabelle1".
		String tableName =
			( definition.getOpenOfficeTableName() != null ) ? definition.getOpenOfficeTableName()
				: ( STANDARD_TABLE_PREFIX + "1" );

		// Replace the (first) table position
		this.templateReplacer.replacePosition( tableName, "" +
			( columnIndex + 1 ), placeholderReplacement );
		// Replace all placeholders in tables
		this.templateReplacer.replacePosition( tableName, placeholder, placeholderReplacement );

		return 1;
	}


	/**
	 * Add the formating options that are passed with the value of a cell
	 */
	public static String attachFormats(
		String placeholderValue,
		boolean printRed,
		ValueBasedFormat valueBasedFormat,
		boolean formatAsSum,
		ReportDefinition reportDefinition
	) {
		// The result is a run of ";property" or ";property=0x<hex>" entries, then the marker
		// "_REPORT_", then the value. If no format applies, the value is returned unchanged and
		// without a marker.
		StringBuffer formattedColumn = new StringBuffer();

		String propertieName = "";
		// The red entry comes first. A value-based foreground colour is appended after it, so both
		// entries can appear in the same prefix.
		if ( printRed ) {
			propertieName = ReportFormat.Propertie.FOREGROUND_COLOR.getPropertieName();
			formattedColumn.append( ";" );
			formattedColumn.append( propertieName + "=" + getRGBString( Color.RED ) );
		}

		if ( valueBasedFormat != null ) {
			if ( valueBasedFormat.getForegroundColor() != null ) {
				propertieName = ReportFormat.Propertie.FOREGROUND_COLOR.getPropertieName();
				formattedColumn.append( ";" );
				formattedColumn.append( propertieName + "=" +
					getRGBString( valueBasedFormat.getForegroundColor() ) );
			}

			if ( valueBasedFormat.getBackgroundColor() != null ) {
				propertieName = ReportFormat.Propertie.BACKGROUND_COLOR.getPropertieName();
				formattedColumn.append( ";" );
				formattedColumn.append( propertieName + "=" +
					getRGBString( valueBasedFormat.getBackgroundColor() ) );
			}
		}

		// Sum formats apply only when the cell is formatted as a sum and a definition is given.
		// Bold and italic are bare property names without "=".
		if ( ( reportDefinition != null ) && ( formatAsSum == true ) ) {
			if ( reportDefinition.sumsBold() == true ) {
				propertieName = ReportFormat.Propertie.SUMS_BOLD.getPropertieName();
				formattedColumn.append( ";" );
				formattedColumn.append( propertieName );
			}

			if ( reportDefinition.sumsItalic() == true ) {
				propertieName = ReportFormat.Propertie.SUMS_ITALIC.getPropertieName();
				formattedColumn.append( ";" );
				formattedColumn.append( propertieName );
			}

			if ( reportDefinition.sumsBackgroundColor() != null ) {
				propertieName = ReportFormat.Propertie.SUMS_BACKGROUND_COLOR.getPropertieName();
				formattedColumn.append( ";" );
				formattedColumn.append( propertieName + "=" +
					getRGBString( reportDefinition.sumsBackgroundColor() ) );
			}
		}

		if ( formattedColumn.length() > 0 )
			formattedColumn.append( "_REPORT_" );

		return formattedColumn.append( placeholderValue ).toString();
	}


	/**
	 * Get the Hexstring of a color
	 */
	public static String getRGBString( Color intValue ) {
		// Prefixes the hex string from Value.toHex with "0x".
		return "0x" + Value.toHex( intValue );
	}


	/**
	 * This hook and the other empty overrides below write nothing, because output goes through
	 * templateReplacer and not through a writer.
	 */
	@Override
	protected void openDocument() throws IOException {
		// empty
	}


	@Override
	protected void closeDocument() throws IOException {
		// empty
	}


	@Override
	protected void openWriter() throws IOException {
		// empty
	}


	@Override
	protected void closeWriter() throws IOException {
		// empty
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
	protected String getFileSuffix() {
		return null;
	}


	@Override
	protected void headerWasPrinted() {
		// No writer whose header could be fixed for open office reports
	}


	@Override
	protected void printTableHeader( int page ) throws IOException {
		// No table headers for open office reports
	}


	@Override
	protected void printTableFooter( int page ) throws IOException {
		// No table footers for open office reports
	}


	@Override
	protected void printLineStart( boolean isHeader ) throws IOException {
		// Table write system is used
	}


	@Override
	protected void printIndex( byte index ) throws IOException {
		// Table write system is used

	}


	@Override
	protected void printIndex( String index ) throws IOException {
		// Table write system is used

	}


	@Override
	protected void printColumnHeader( int columnPosition ) throws IOException {
		// Table write system is used

	}


	@Override
	protected void printText( String text ) throws IOException {
		// Table write system is used

	}


	@Override
	protected void printLineEnd( boolean isHeader ) throws IOException {
		// Table write system is used

	}


	@Override
	protected void printPageBreak() throws IOException {
		// Table write system is used

	}


	@Override
	protected void printPageHeader( int pageNumber ) throws IOException {
	}


	@Override
	protected void printPageFooter( int pageNumber ) throws IOException {

	}


	@Override
	protected void printReportHeader() throws IOException {
		// Done by placeholder
	}


	@Override
	protected boolean multiPage() {
		// The report is produced as a single page, without page breaks or page counters.
		return false;
	}


	@Override
	protected void printPageCounter( int pageNumber ) throws IOException {

	}


	@Override
	protected void printReportFooter() throws IOException {
		// Done by placeholder
	}


	@Override
	protected void generateInit( String fileName ) throws ApplicationException, IOException {
		// The name given here is used as a directory. It becomes the parent of the output file and
		// the root of the returned Fileset.
		this.targetPath = fileName;
	}


	@Override
	public void generateMain() throws ApplicationException, IOException {
		// The base generation runs first, and only then are the header and footer tokens added to
		// the same replacer.
		super.generateMain();

		Map<String, List<Object>> theHF = new HashMap<String, List<Object>>();

		// Collect all tokens

		if ( getReportHeader() != null )
			theHF.put( "ReportHeader", getReportHeader().evaluate( null ).getTokens() );
		if ( getReportFooter() != null )
			theHF.put( "ReportFooter", getReportFooter().evaluate( null ).getTokens() );

		// Only NamedTokens are counted, and any without a name are called after their part. For
		// example, the second unnamed NamedToken of the footer is stored as "ReportFooter2".
		for ( String part : theHF.keySet() ) {
			int i = 0;
			for ( Object token : theHF.get( part ) ) {
				if ( token instanceof NamedToken ) {
					i++;
					String formatName = ( (NamedToken)token ).getTokenName();
					if ( formatName == null )
						formatName = part + i;
					String formatString = ( (NamedToken)token ).getTokenString();
					this.templateReplacer.replace( formatName, formatString );
				}
			}
		}
	}


	@Override
	public Fileset generateExit() throws ApplicationException, IOException {

		OOFilters.Format outputFormat = definition.getOpenOfficeOutputFormat();

		// Create the odt content
		String printFileName = getFilePrefix();

		String extension = OOFilters.getExtension( outputFormat );

		// The output file is named from the report's file prefix and gets the extension of the
		// configured OpenOffice format.
		EasyFile printFile = new EasyFile( new File( this.targetPath ), printFileName, extension );

		// Get the template from the configured file
		String templatePath = "config/templates/ootemplates/report/";
		// The template directory is resolved with Fullname from the relative path above.
		File templateFile = Fullname.fullname( new File( templatePath ) );

		// Check for a client
		String clientId = definition.getClientId();

		// A client other than empty or "0" uses its own subdirectory, so client "7" looks in
		// ".../report/cl_7/".
		if ( !J.isEmpty( clientId ) && !J.equal( clientId, "0" ) ) {
			templateFile = new File( templateFile, "cl_" + clientId );
		}

		String templateFileName = definition.getOpenOfficeTemplate();
		// Without a configured template the document type is used with the ODT extension, such as
		// "<type>.odt", even when the output format differs.
		if ( J.isEmpty( templateFileName ) )
			// Use standard template
			templateFileName =
				( definition.getDocumentType() + "." + OOFilters.getExtension( OOFilters.Format.ODT ) );
		templateFile = new File( templateFile, templateFileName );

		// Get the connection
		OOConnectionPool connectionPool =
			application.getComponentOfType( OOConnectionPool.class );

		/*
		 * Do a simple check. If the com.sun.star.frame.XDesktop Class is available in the system
		 * classpath we assume that the OpenOffice environment was correctly installed.
		 */
		try {
			// If the OpenOffice classes cannot be loaded, the ClassNotFoundException is turned
			// into a BsmRuntimeException with a localized message.
			Class.forName( "com.sun.star.frame.XDesktop" );

			TemplateProcessor templateProcessor = new TemplateProcessor();
			// TemplateProcessor renders the template with the collected replacements into
			// printFile, using the pool's connection.
			templateProcessor.replace( application, connectionPool, this.templateReplacer,
				templateFile, printFile, outputFormat );

			// The returned Fileset holds only the one generated file, rooted at the target
			// directory.
			Fileset fileset = new Fileset( targetPath, false );
			fileset.add( printFile.getFileName() );
			return fileset;

		} catch ( ClassNotFoundException ex ) {
			throw new BsmRuntimeException( ex, Loc.error( "Open office is not installed or not configured correctly." ) );
		}
	}


}
