/*
 * Shows a form with one row per document type found in a document list, and turns the row a user
 * picks into a report. The constructor stores the data and calls update(), which builds the rows,
 * fills the form document with the preselected report and output format for each type, and
 * registers one report-name collection per type with the collection manager. actionPerformed reads
 * those form values back under the keys Report_<type> and OutputFormat_<type>, then either runs a
 * report or opens the designer. Each run looks up a stored ReportDefinition by name and falls back
 * to a StandardReport when none exists. It then copies the optional period, interval and query
 * settings held in this object onto the definition and renders it through Report.perform.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.container.ReportContainer;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.RegisteredSet;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class ReportMaker extends View implements ExtendedActionListener {

	private SortedMap<String, String> documentTypes;
	/**
	 * Names of the per-type collections created in update(); the anonymous subclass there makes
	 * unregistering a name also remove it from the collection manager.
	 */
	private RegisteredSet<String> collections; // collection name
	/**
	 * All documents the reports are built from, possibly of several types; actions filter or pass
	 * them by type.
	 */
	private DocumentList data;
	private String name;
	/**
	 * Looked up once in the constructor and used to list the stored report names for each document
	 * type.
	 */
	private ReportContainer reportContainer;
	
	/**
	 * Optional period, interval and query settings; createReport copies them onto every definition
	 * it builds, while createReportView takes period and interval as parameters and copies only
	 * the query settings and showIdAsLink from here.
	 */
	private DateTime start;
	private DateTime end;
	private TimeInterval interval;
	private String queryName;
	private String queryDescription;
	private String showQueryDescription;
	
	/**
	 * Sollen in Reports IDs der Dokumente als Links dargestellt werden? <code>null</code> bedeutet "Ich weiß nicht"
	 */
	private Boolean showIdAsLink;
	
	
	/**
	 * Erzeugt ein Objekt dieser Klasse.
	 * @param data Die Dokumente, f\u00fcr die Berichte erzeugt werden sollen
	 */
	public ReportMaker( CollectionDocument data ) {
		
		// When the collection document has no "Name" field an empty name is used, so the header
		// then reads "Reports for: " with nothing after it.
		this( data.getApplication(), new DocumentList( data ),
			data.has( "Name" ) ? data.stringValue( "Name" ) : "" );
	}
	
	
	/**
	 * Erzeugt ein Objekt dieser Klasse.
	 *
	 * @param data Die Dokumente, f\u00fcr die Berichte erzeugt werden sollen
	 * @param name Name, unter dem diese Dokumente in der Datenbank bekannt sind
	 */
	public ReportMaker( Application application, DocumentList data, String name ) {
		
		super( application, new Gui5Ref( ReportMaker.class));
		
		this.data = data;
		this.name = name;
		
		// Buttons created in update() use "actionEvent:" commands, which reach actionPerformed
		// through this registration.
		setActionListener( this );
		
		// Must be set before update(), because update() asks the container for report names per
		// document type.
		reportContainer = application.getComponentOfType( ReportContainer.class);
		
		update();
	}
	
	
	public DateTime getStart() {
		return start;
	}


	public void setStart( DateTime start) {
		this.start = start;
	}


	public DateTime getEnd() {
		return end;
	}


	public void setEnd( DateTime end) {
		this.end = end;
	}


	public TimeInterval getInterval() {
		return interval;
	}


	public void setInterval( TimeInterval interval) {
		this.interval = interval;
	}


	public String getQueryName() {
		return queryName;
	}


	public void setQueryName( String queryName) {
		this.queryName = queryName;
	}


	public String getQueryDescription() {
		return queryDescription;
	}


	public void setQueryDescription( String queryDescription) {
		this.queryDescription = queryDescription;
	}


	public String getShowQueryDescription() {
		return showQueryDescription;
	}


	public void setShowQueryDescription( String showQueryDescription) {
		this.showQueryDescription = showQueryDescription;
	}


	public Boolean getShowIdAsLink() {
		return showIdAsLink;
	}


	/**
	 * Takes a primitive, so once set the field is never null again; createReport and
	 * createReportView copy it onto a definition only when it is not null.
	 */
	public void setShowIdAsLink( boolean showIdAsLink) {
		this.showIdAsLink = showIdAsLink;
	}


	/**
	 * Baut die Ansicht mit den Berichtsoptionen je Dokumenttyp neu auf.
	 */
	protected void update() {
		
		// update() rebuilds the whole form, so existing components are removed first.
		clear();
		
		// The form document obtained here holds the selected report and output format of each row.
		getDocument( true );
		document.setProperty( "Documentation", new Value( "kap2/reportmaker.html"));
		
		setComponentSpacing( 2);
		setCaption( "ReportMaker");
		
		Color shaded1 = application.getSystemProperty( "Shaded1").colorValue();
		Color shaded2 = application.getSystemProperty( "Shaded2").colorValue();
		
		// Decides whether the fifth column with the report designer buttons appears, both in the
		// header and in each type row.
		final boolean showDesigner = ReportManager.allowReportDesigner( application);
		
		int row = 0;
		// The header table spans all five columns on row 0; the column headings then go on row 2.
		ViewComponent c = addTable( "HEADER", new Geometry( 5, 1, 0, row));
		c = addLabel( new Geometry( 1, 1, 0, 0), (String)null, "printer_i1_48.gif", "HEADER");
		c = addLabel( new Geometry( 1, 1, 1, 0), "<strong>" + application.getCaption( "Report", "Reports for")
			+ ": " + name + "</strong><br>" + data.size() + " "
			+ application.getCaption( "Report", "Documents"), "HEADER");
		((LabelComponent)c).setFontSize( 2);
		c.setBackgroundColor( shaded2);
		((LocalizeableComponent)c).setAutoTranslate( false);
		c.setWidth( "100%");
		
		row = row + 2;
		
		// Table header
		
		c = createViewComponent( LABEL, "Label_DocumentType", 0, row, 1, 1);
		((LabelComponent)c).setCaption( "DocumentType");
		c.setBackgroundColor( shaded1);
		((LocalizeableComponent)c).setAutoTranslate( true);
		
		c = createViewComponent( LABEL, "Label_Report", 1, row, 1, 1);
		((LabelComponent)c).setCaption( "Report");
		c.setBackgroundColor( shaded1);
		((LocalizeableComponent)c).setAutoTranslate( true);

		c = createViewComponent( LABEL, "Label_OutputFormat", 2, row, 1, 1);
		((LabelComponent)c).setCaption( "OutputFormat");
		c.setBackgroundColor( shaded1);
		((LocalizeableComponent)c).setAutoTranslate( true);

		c = createViewComponent( LABEL, "Label_MakeReport", 3, row, 1, 1);
		((LabelComponent)c).setCaption( "MakeReport");
		c.setBackgroundColor( shaded1);
		((LocalizeableComponent)c).setAutoTranslate( true);
		
		if(showDesigner) {
			
			c = createViewComponent( LABEL, "Label_ReportDesigner", 4, row, 1, 1);
			((LabelComponent)c).setCaption( "ReportDesigner");
			c.setBackgroundColor( shaded1);
			((LocalizeableComponent)c).setAutoTranslate( true);
		}

		// Document type rows start on row 3, one row per entry of documentTypes.
		row = row + 1;
		
		// Registered collections are removed from the collection manager when unregistered
		
		collections = new RegisteredSet<String>() {
			
			private static final long serialVersionUID = 1L;
			
			public void unregister( Object object) {
				
				application.getCollectionManager().remove( (String)object);
			}
		};
		
		// Keyed by localized caption so the TreeMap orders the rows alphabetically by caption;
		// documents of the same type overwrite one entry, and if two types localize to the same
		// caption the later type replaces the earlier one.
		documentTypes = new TreeMap<String, String>();
		
		for( Document dataDocument : data) {
			
			String documentType = dataDocument.getDocumentType();
			
			// caption to type map as a preparation for sorting by caption instead of type
			
			documentTypes.put(
				Loc.name( documentType).toString( application),
				documentType);
		}
		

		// These captions double as report names: createReport and createReportView recognize the
		// default reports by comparing the chosen name with them.
		String defaultReportCaption = DefaultReport.FULL.getCaption( application, true);
		String minimalReportCaption = DefaultReport.MINIMAL.getCaption( application, true);
		
		Iterator<String> documentCaptionIterator = documentTypes.keySet().iterator();
		
		while( documentCaptionIterator.hasNext()) {
			
			String documentCaption = documentCaptionIterator.next();
			String documentType = documentTypes.get( documentCaption);
			
			// Setup collection of report names for documents of this document type
			
			ValueList collection = new ValueList( application);
			
			// Including this view's string form keeps the names of different ReportMaker instances
			// apart, e.g. "Reports_" + view + "_Invoice" for the type Invoice.
			String collectionName = "Reports_" + this + "_" + documentType;
			application.getCollectionManager().put( collectionName, collection);
			collections.add( collectionName);
			
			// The full and minimal default reports always come first in the choice list, followed
			// by the container's names in iteration order.
			collection.add( new Value( defaultReportCaption));
			collection.add( new Value( minimalReportCaption));
			
			String firstReportName = null;
			Collection<String> names = reportContainer.getNames( application, documentType);
			Iterator<String> reportNameIterator = names.iterator();
			while( reportNameIterator.hasNext()) {
				String name = reportNameIterator.next();
				collection.add( new Value( name));
				
				// Remembers the first stored report name for this type so it can be preselected.
				if( firstReportName == null) {
					firstReportName = name;
				}
			}
			
			c = createViewComponent( LABEL, "Label_" + documentType, 0, row, 1, 1);
			((LabelComponent)c).setCaption( documentType);
			((LocalizeableComponent)c).setAutoTranslate( true);
			
			c = createViewComponent( FIELD, "Report_" + documentType, 1, row, 1, 1);
			((FieldComponent)c).setCollection( collectionName);
			
			// The add may fail when the value already exists from an earlier update(); the failure
			// is ignored and setValue below sets the selection either way.
			try {
				document.addValue( "Report_" + documentType, new Value( minimalReportCaption), false);
			} catch( Exception ex) {
				// never mind
			}
			
			// A stored report for the type is preselected; without one the minimal default report
			// is selected.
			if( firstReportName != null) {
				
				if( collection.contains( new Value( firstReportName)))
					document.setValue( "Report_" + documentType, firstReportName);
				else
					document.setValue( "Report_" + documentType, minimalReportCaption);
			}
			else {
				document.setValue( "Report_" + documentType, minimalReportCaption);
			}
			
			// Every row shares the output format collection supplied by ReportManager; the format
			// starts as "VIEW".
			c = createViewComponent( FIELD, "OutputFormat_" + documentType, 2, row, 1, 1);
			((FieldComponent)c).setCollection( ReportManager.getOutputFormatsCollectionName( application));
			
			try {
				document.addValue( "OutputFormat_" + documentType, new Value( "VIEW"), false);
			} catch( Exception ex) {
				// never mind
			}
			
			// The command suffix is the raw document type, which actionPerformed cuts off again to
			// find the row's form fields.
			c = createViewComponent( BUTTON, "MakeReport_" + documentType, 3, row, 1, 1);
			((ButtonComponent)c).setOnAction( "actionEvent:MakeReport_" + documentType);
			((LabelComponent)c).setImage( "perform_b1_green_22.gif");
			
			if( showDesigner) {
				
				c = createViewComponent( BUTTON, "EditReport_" + documentType, 4, row, 1, 1);
				((ButtonComponent)c).setOnAction( "actionEvent:EditReport_" + documentType);
				((LabelComponent)c).setImage( "reportdesigner_b1_lightgray_22.gif");
			}
			
			row++;
		}
		
		// An empty component spanning all five columns follows the last type row.
		c = createViewComponent( EMPTY, "Label_Filler1", 0, row, 5, 1);
	}
	
	
	/**
	 * To handle actions related to this pagelet.
	 * 
	 * @param e Event
	 * @throws Exception On processing errors
	 */
	public void actionPerformed( ActionEvent e) throws Exception {
		
		if( e.getActionCommand().startsWith( "MakeReport_")) {
			
			// 11 is the length of "MakeReport_", so "MakeReport_Invoice" yields "Invoice".
			String documentType = e.getActionCommand().substring( 11);
			String reportName = document.stringValue( "Report_" + documentType);
			OutputFormat format = OutputFormat.forName( document.stringValue( "OutputFormat_" + documentType));
			
			ReportModule reportModule = (ReportModule)application.getModule( "Report");
			
			DocumentList dataOfType = CollectionDocument.getDocumentsOfType( data, application, documentType);

			// The report is created only when ReportManager.checkMax accepts the documents of this
			// type for the chosen format.
			if( ReportManager.checkMax( application, dataOfType, format, reportModule)) {
				
				createReport( documentType, reportName, format);
			}
		}
		
		else if( e.getActionCommand().startsWith( "EditReport_")) {
			
			String documentType = StringUtils.after( e.getActionCommand(), "EditReport_");
			String reportName = document.stringValue( "Report_" + documentType);
			String format = document.stringValue( "OutputFormat_" + documentType);
			
			// The designer receives only the documents of this type and a format converted through
			// the legacy mapping; the default report kind is derived from the selected name.
			ReportManager reportManager = application.getComponentOfType( ReportManager.class);
			
			DocumentList dataOfType = CollectionDocument.getDocumentsOfType( data, application, documentType);
			
			DefaultReport defaultReportType = DefaultReport.getTypeForName( application, reportName);
			
			reportManager.editReport(
					dataOfType,
					OutputFormat.fromLegacy( Report.outputFormat( format)), 
					reportName,
					null, documentType, defaultReportType);
		}
	}
	

	/**
	 * Gibt die Namen der definierten Berichte für einen bestimmten
	 * Dokumenttyp zurück.
	 * 
	 * @param application Applikation
	 * @param documentType Dokumenttyp
	 * @param showDefault Standardberichte mit aufnehmen
	 * @return Namen der Berichte, die für den Dokumenttyp definiert sind
	 */
	public static ValueList getReportNames(
			Application application,
			String documentType,
			boolean showDefault) {
		
		// Unlike the form built in update(), the minimal default report is listed before the full
		// one here.
		ValueList reportNames = new ValueList();
		
		if( showDefault) {
			
			reportNames.add( Value.create( DefaultReport.MINIMAL.getCaption( application, true)));
			reportNames.add( Value.create( DefaultReport.FULL.getCaption( application, true)));
		}
		
		ReportContainer reportContainer = application.getComponentOfType( ReportContainer.class);
		Collection<String> names = reportContainer.getNames( application, documentType);
		reportNames.addAll( names, new StringToValueAdapter());
		
		return reportNames;
	}
	

	/**
	 * Setzt einen bestimmten Bericht als selektiert im Formular fuer einen
	 * bestimmten Dokumenttyp.
	 * 
	 * @param documentType Dokumenttyp
	 * @param reportName Zu selektierender Bericht
	 */
	public void selectReport( String documentType, String reportName) {
		
		document.setValue( "Report_" + documentType, reportName);
	}

	
	/**
	 * @param datastoreName Datastore
	 * @param documentType Dokumenttyp
	 * @param reportName Name des Berichts
	 * @param format Ausgabeformat
	 * @return Der Bericht
	 */
	public View createReportView(
			String datastoreName,
			String documentType,
			String reportName,
			String format,
			DateTime start,
			DateTime end,
			TimeInterval timeInterval,
			String reportSubTitle) {
		
		// A blank name produces a message view instead of a report.
		if( reportName == null
				|| reportName.trim().length() == 0) {
			
			return application.createMessageView( new LocalizedString( "System", "No data found"));
		}
		
		// A stored definition with this name takes precedence; the branches below only build a
		// StandardReport when none is found.
		ReportDefinition reportDefinition = getDefinition( reportName);

		if( reportDefinition == null) {
			
			// The current datastore is used only to find a template when no datastore name was
			// given.
			if( datastoreName == null) {
				
				datastoreName = application.getCurrentDatastoreName();
			}
			
			if( J.equal(
					reportName,
					DefaultReport.FULL.getCaption( application, true))) {
				
				reportDefinition = new StandardReport(
					application,
					reportName,
					application.getTemplate( datastoreName, documentType),
					DefaultReport.FULL);
			}
			
			else if( J.equal(
						reportName,
						DefaultReport.MINIMAL.getCaption( application, true))) {
					
					reportDefinition = new StandardReport(
						application,
						reportName,
						application.getTemplate( datastoreName, documentType),
						DefaultReport.MINIMAL);
				}
			
			else {
			
				// An unrecognized name with no stored definition gives a minimal report titled
				// with the document type, using the template that ReportUtils.findTemplate finds
				// for the data.
				DocumentTemplate template = ReportUtils.findTemplate( application, datastoreName, documentType, data);
				
				reportDefinition = new StandardReport(
					application,
					documentType,
					template,
					DefaultReport.MINIMAL);
			}
		}
		
		// The period and interval only override the definition when given; null leaves the
		// definition's own settings in place.
		if( start != null) {
			
			reportDefinition.setPeriodStart( start);
		}
		
		if( end != null) {
			
			reportDefinition.setPeriodEnd( end);
		}
		
		if( timeInterval != null) {
			
			reportDefinition.setInterval( timeInterval);
		}
		
		if( getShowIdAsLink() != null) {
			
			reportDefinition.setShowIdAsLink( getShowIdAsLink());
		}
		
		// The query settings are copied even when null.
		reportDefinition.setQueryName( queryName);
		reportDefinition.setQueryDescription( queryDescription);
		reportDefinition.setShowQueryDescription( showQueryDescription);
		
		try {
			OutputFormat outputFormat;
			// Names of the OPENOFFICE, LIST and DASHBOARD formats map directly; any other string
			// goes through Report.outputFormat and the legacy conversion.
			if( format.equals( OutputFormat.OPENOFFICE.getName())) {
				
				outputFormat = OutputFormat.OPENOFFICE;
			}
			else if( format.equals( OutputFormat.LIST.getName())) {
				
				outputFormat = OutputFormat.LIST;
			}
			else if( format.equals( OutputFormat.DASHBOARD.getName())) {
				
				outputFormat = OutputFormat.DASHBOARD;
			}
			else {
				
				outputFormat = OutputFormat.fromLegacy( Report.outputFormat( format));
			}
			return createReportView(
				application,
				reportDefinition,
				data,
				outputFormat,
				reportSubTitle);
		}
		
		catch( ApplicationException ex) {
			
			return application.createMessageView( ex, "Error creating report");
		}
		catch( ParseException ex) {
		
			return application.createMessageView(
				ex,
				new LocalizedString( "Error", "Syntax error").toString( application));
		}
		catch( IOException ex) {
			
			return application.createMessageView( ex, "Error creating report");
		}
	}

	
	/**
	 * Gibt ein ReportDefinition Objekt für einen bestimmten
	 * Namen zurück.
	 * 
	 * @param reportName Name des Berichts
	 * @return Definition des Berichts oder null
	 */
	public ReportDefinition getDefinition( String reportName) {
		
		// The link is built from "Reports", "Report" and the report name, with access control
		// switched off on it.
		DocumentLink link = new DocumentLink( "Reports", "Report", new Value( reportName));
		link.setAccessControl( false);
		
		try {
			Document reportDocument = application.getDocument( link);
			return new ReportDefinition( reportDocument);
		}
		catch( DataNotFoundException ex) {
			// never mind, no such report
		}
		catch( Exception ex) {
			
			application.log( ex);
		}
		
		return null;
	}

	
	/**
	 * Erzeugt ein Fileset mit den erzeugten Berichten.
	 *
	 * @param documentType Dokumenttyp
	 * @param reportName Name des Berichts
	 * @param format Ausgabeformat
	 * @return Berichte in einem Fileset
	 * @throws Exception On error
	 */
	public Fileset createReportFileset( String documentType, String reportName, String format) throws Exception {
		
		// A blank name returns null rather than an empty fileset.
		if( reportName == null
				|| reportName.trim().length() == 0) {
			
			return null;
		}
		
		ReportDefinition reportDefinition = getDefinition( reportName);

		if( reportDefinition == null) {
			
			DocumentTemplate template = ReportUtils.findTemplate(
				application,
				application.getCurrentDatastoreName(),
				documentType,
				data);
			
			// The fallback uses the three-argument StandardReport constructor, and no period,
			// interval or query settings are copied in this method.
			reportDefinition = new StandardReport( application, documentType, template);
		}
		
		ReportResult result = createReportResult(
			application,
			reportDefinition,
			data,
			OutputFormat.fromLegacy( Report.outputFormat( format)),
			null);
		
		// Only the generated files of the result are returned; its view is not used.
		return result.getFiles();
	}
	

	public void createReport( String documentType, String reportName, OutputFormat format) {
		
		// A blank report name does nothing.
		if( reportName == null
				|| reportName.trim().length() == 0) {
			
			return;
		}
		
		ReportDefinition reportDefinition = getDefinition( reportName);

		if( reportDefinition == null) {
			
			DocumentTemplate template = ReportUtils.findTemplate(
				application,
				application.getCurrentDatastoreName(),
				documentType,
				data);
			
			// Only the minimal caption gives a minimal report; any other unknown name, including
			// the full caption, gives a full report titled with the document type.
			if( J.equal(
					reportName,
					DefaultReport.MINIMAL.getCaption( application, true))) {
				
				reportDefinition = new StandardReport(
					application,
					reportName,
					template,
					DefaultReport.MINIMAL);
			}
			else {
				
				reportDefinition = new StandardReport(
					application,
					documentType,
					template,
					DefaultReport.FULL);
			}
		}
		
		if( getStart() != null) {
			
			reportDefinition.setPeriodStart( getStart());
		}
		
		if( getEnd() != null) {
			
			reportDefinition.setPeriodEnd( getEnd());
		}
		
		if( getInterval() != null) {
			
			reportDefinition.setInterval( getInterval());
		}
		
		if( getShowIdAsLink() != null) {
			
			reportDefinition.setShowIdAsLink( getShowIdAsLink());
		}
		
		reportDefinition.setQueryName( queryName);
		reportDefinition.setQueryDescription( queryDescription);
		reportDefinition.setShowQueryDescription( showQueryDescription);
		
		// Passing this view as host makes formula parse errors appear in this view instead of as
		// an application message.
		createReport( application, this, reportDefinition, data, format);
	}
	
	
	/**
	 * Shows the rendered report through the application; parse errors become a captioned message
	 * with the parser's text, and any other exception is handed to application.show.
	 */
	public static void createReport(
		Application application,
		View hostView,
		ReportDefinition reportDefinition,
		DocumentList data,
		OutputFormat format) {
		
		try {
			
			application.show( createReportView(
				application,
				reportDefinition,
				data,
				format,
				null));
		}
		
		catch( ParseException ex) {
			
			String message = application.getCaption( "Report", "Error parsing formula") + " " + ex.getMessage();
			
			if( hostView != null)
				hostView.showError( message);
			else
				application.showMessage( message);
		}
		
		catch( Exception ex) {
			
			application.show( ex);
		}
	}
	
	
	public static View createReportView(
		Application application,
		ReportDefinition reportDefinition,
		DocumentList data,
		OutputFormat format,
		String reportSubTitle)
		throws ParseException, ApplicationException, IOException {
		
		// Only the view of the result is returned; its generated files are not.
		return createReportResult( application, reportDefinition, data, format, reportSubTitle).getView();
	}
	
	
	public static ReportResult createReportResult(
		Application application,
		ReportDefinition reportDefinition,
		DocumentList data,
		OutputFormat format,
		String reportSubTitle)
		throws ParseException, ApplicationException, IOException {
		
		// The first returned entry is the directory files are written to and the second is where
		// they are downloaded from.
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true);
		
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];
	
		// Report.perform writes into the output directory.
		return Report.perform(
			application,
			reportDefinition,
			data,
			format, 
			outputDirectory,
			downloadDirectory,
			null,
			reportSubTitle);
	}
}
