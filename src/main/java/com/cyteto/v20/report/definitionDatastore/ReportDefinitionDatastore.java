/*
 * Presents each Report of the "Reports" store as one ReportDefinition header plus one
 * ReportDefinitionColumn document per column, and keeps no data of its own. Reads and queries load
 * Reports and split them with report2definition, creating the documents with this datastore as
 * owner so that their later saves come back here. Column saves are only collected in a
 * per-transaction map keyed by definition id. Saving, updating or deleting the header merges the
 * collected and linked columns back into one Report through definition2report and hands it to the
 * reports store. Field names and formulas are switched between internal and localized caption form
 * on the way in and out.
 */
package com.cyteto.v20.report.definitionDatastore;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.GenericDatastore;
import com.cyteto.v20.datastore.PersistenceAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A datastore that does NOT have own persistence, but uses the
 * 'Reports' store as a back end. It converts the report structure
 * used in stores into ReportDefinition, which in turn has columns
 * assigned which are headed by a ReportDefinitionColumn each.
 */
public class ReportDefinitionDatastore extends GenericDatastore implements ApplicationComponent {


	private static final long serialVersionUID = 1L;
	
	/**
	 * Store name that clearCache uses to build the pool link of a cached definition.
	 */
	public static final String DATASTORE_NAME = "ReportDefinitions";

	
	/**
	 * Key under which the current transaction holds a map from definition id to the column
	 * documents collected so far; read and created lazily by getColumns.
	 */
	private static final String TRANSACTION_KEY = "ReportDefinitions.Columns";
	
	
	/**
	 * Looked up once in the constructor; every load, query, insert, update and delete is delegated
	 * to this store.
	 */
	private Datastore reportDatastore;
	

	/**
	 * Builds a fresh configuration and resolves the "Reports" store from the same application, so
	 * that store is the one later reads and writes go to.
	 */
	public ReportDefinitionDatastore( Application application, DocumentPoolConfig poolConfig ) {

		super( 
				application, 
				createConfig( application ),
				poolConfig );

		// The report store we use as back-end to organize data
		reportDatastore = application.getDatastore( "Reports" );

	}

	
	/**
	 * The application argument is not used; each call returns a new configuration object.
	 */
	private static DatastoreConfiguration createConfig( Application application ) {

		return new ReportDefinitionDatastoreConfiguration();
		
	}


	/**
	 * Nothing is stored per client here, so every client counts as initialized.
	 */
	@Override
	public boolean isInitializedForClient( Client client, boolean newSession ) {
		return true;
	}

	
	@Override
	public void initialize( Client client, Client tanentClient, MemoryLog log ) {
		// nothing to do
	}

	
	@Override
	public void deleteClientData( Client client ) throws DatastoreException {
		// nothing to do
	}
	
	
	/**
	 * The copy shares the application and pool configuration and resolves the reports store again
	 * in its constructor.
	 */
	@Override
	public Datastore newInstance() {
		
		return new ReportDefinitionDatastore( application, getDocumentPoolConfig() );
		
	}

	
	@Override
	public CollectionDocument queryImpl( Query query, QueryIterator it ) {
		
		// Without a caller-supplied iterator, matches are collected and returned at the end; with
		// one, they are streamed to it and null is returned.
		if ( it == null ) {
			it = new CollectedQueryResult( application, query, false, false );
		}
		
		/* 
		 * Traverse all report documents, convert each into a ReportDefinition
		 * and its columns, then evaluate the query on those.
		 */
		Query query2 = Query.create( query.getAccessControl(), "Report" );

		// The query's own conditions are not passed to the reports store: every Report visible
		// under the same access control is loaded and converted, then the original query is
		// evaluated on each generated document, header and columns alike.
		for ( Document reportDocument : reportDatastore.query( query2 ) ) {
			
			// Convert into a ReportDefinition document
			List<Document> reportDefinitions = report2definition( reportDocument, this );
			
			for ( Document reportDefinition : reportDefinitions ) {
				if ( query.evaluateDocument( reportDefinition ) ) {
					it.iterate( reportDefinition, query.getAccessControl() );
				}
			}
			
		}
		
		if ( it instanceof CollectedQueryResult ) {
			return ((CollectedQueryResult)it).getData();
		}
		else {
			return null;
		}
	}
	

	/**
	 * Gets the document for the caller, that is a either a report definition,
	 * or one of its column definitions.
	 */
	@Override
	public void loadImpl( Document document ) throws DataNotFoundException {

		// Resolves through the link-based loadImpl and copies the result into the caller's
		// document instance; AccessException is wrapped because this signature only declares
		// DataNotFoundException.
		try {
			LoadedDocument loadedDocument = loadImpl( document.getClientId(), new DocumentLink( document ) );
			document.updateFrom( loadedDocument.getDocument() );
		} catch ( AccessException ex ) {
			throw new RuntimeException( ex );
		}

		return;
	}	

	
	@Override
	public LoadedDocument loadImpl( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException {

		String type = documentLink.getType();

		String reportId = null;
		
		// Both document types carry the report name as their first key; a column link also carries
		// the column id as its second key (read below).
		if ( type.equals( "ReportDefinition" ) ) {
			
			reportId = Links.getFirstKey( application, documentLink );
			
		}
		else if ( type.equals( "ReportDefinitionColumn" ) ) {
			
			reportId = Links.getFirstKey( application, documentLink );
			
		}

		// Get the report
		DocumentLink reportDocumentLink = new DocumentLink( "Reports", "Report", new Value( reportId ) );
		// Copies the caller's access control so the reports store applies the same rights to the
		// load.
		reportDocumentLink.setAccessControl( documentLink.getAccessControl() );

		LoadedDocument loadedDocument = reportDatastore.load( clientId, reportDocumentLink );
		Document reportDocument = loadedDocument.getDocument();

		// The whole Report is converted even when only one column is asked for; index 0 is the
		// header and the columns follow in report order.
		List<Document> documents = report2definition( reportDocument, this );
		
		// Pool the columns, then hand out only the requested document
		for ( int i = 1; i < documents.size(); i++ ) {
			Document document = documents.get( i );
			getDocumentPool().put( clientId, new DocumentLink( document ), this, PersistenceAction.Update );
		}
		
		if ( type.equals( "ReportDefinition" ) ) {
			return new LoadedDocument( documents.get( 0 ) );
		}
		else if ( type.equals( "ReportDefinitionColumn" ) ) {

			// Select the required one
			String columnId = documentLink.getKey( 1 );

			// Linear search by Id; a column without its own id was given its position, so for
			// example key "2" finds the third column.
			for ( int i = 1; i < documents.size(); i++ ) {
				Document document = documents.get( i );
				if ( document.stringValue( "Id" ).equals( columnId ) ) {
					return new LoadedDocument( document );
				}
			}

		}
			
		// Reached when no column has the requested id, or when the type is neither name; the
		// exception carries the report link, not the requested one.
		throw new DataNotFoundException( reportDocumentLink );

	}


	@Override
	public boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException {

		// A column on its own is never written: it is collected for this transaction and flagged
		// Saved and unchanged, and its data reaches the reports store only when its header is
		// saved.
		if ( document.getType().equals( "ReportDefinitionColumn" ) ) {
			
			addColumn( document );
			
			document.setChangeState( ChangeState.Saved );
			document.setUnchanged();
			
		}
		else {
			
			// Merges the header with the columns collected in this transaction and any linked in
			// its Columns value into one Report document.
			Document reportDocument = definition2report( document, this );
			
			if ( reportDocument != null ) {
				
				reportDatastore.insert( reportDocument );
				
				// The state the reports store leaves on the Report is copied to the header and its
				// columns, so they show the same outcome as the write.
				ChangeState changeState = reportDocument.getChangeState();
				
				document.setChangeState( changeState );
				document.setUnchanged();
				
				// First the columns already collected are flagged; the next loop adds each linked
				// column to the collection (duplicates by key are skipped) and flags it too.
				for ( Document column : getColumns( document ) ) {
					column.setChangeState( changeState );
					column.setUnchanged();
				}
				
				for ( Value linkValue : document.collectionValue( "Columns" ) ) {

					Document column = linkValue.documentLinkValue().checkDocument();
					addColumn( column );

					column.setChangeState( changeState );
					column.setUnchanged();
					
				}

			}

		}
		
		return true;
	}

	
	/**
	 * Translates one table based Report into two tables (header + columns) based
	 * ReportDefinitions.
	 */
	public static List<Document> report2definition( Document report, ReportDefinitionDatastore reportDefinitionDatastore ) {

		// Result order: index 0 is the header, then one column document per internal report
		// column, in report order.
		List<Document> documents = new ArrayList<>();
		
		Application application = reportDefinitionDatastore.getApplication();

		ChangeState reportState = report.getChangeState();
		
		// Created with this datastore as owner, so saving the generated documents routes to
		// insertImpl, updateImpl and deleteImpl here and not to the reports store.
		Document reportDefinition = Templates.getGlobalTemplate( 
				reportDefinitionDatastore.getName(), 
				"ReportDefinition" )
			.createQuietly( 
					application, 
					reportDefinitionDatastore, // That's the trick!
					report.getClientId() ); 
		
		// The header takes the rights computed by AccessManager for the report, while each column
		// below takes the report's own stored rights.
		reportDefinition.setAccessRights( AccessManager.getRights( report, true ) );
		
		ReportDefinition reportDefinitionObject = new ReportDefinition( report );
		
		// The report's Name becomes the header Id and each column's ReportId, which is how
		// getDefinitionId groups columns with their header.
		reportDefinition.set( "Id", report.get( "Name" ) );

		// Starts at field index 1 and copies only non-column fields for which the header reports
		// hasValue; column data is rebuilt from ReportDefinition below.
		for ( int i = 1; i < report.size(); i++ ) {
			
			String field = report.getField( i ).getName();
			
			if ( ! ReportDefinition.isColumnField( field ) && reportDefinition.hasValue( field ) ) {
				
				reportDefinition.setValue( field, report.getValue( i ) );
				
			}
			
		}
		
		documents.add( reportDefinition );


		
		// When set, names stored in the report are internal and are converted to localized
		// captions by translate; otherwise they are copied as they are.
		boolean internalFieldName = 
			reportDefinition.hasValue( "HasInternalFieldnames" ) &&
			reportDefinition.booleanValue( "HasInternalFieldnames" );

		// Captions are resolved for the report's document type using the templates of the store
		// named in the report's Datastore field.
		TemplateFactory container = application.getDatastore( report.stringValue( "Datastore" ) ).getTemplateContainer();
		
		DocumentCaptionPathProcessor captionProc = new DocumentCaptionPathProcessor( reportDefinition.stringValue( "DocumentType" ),
				new SimpleTranslator( application ), container );
		
		// The localized caption is wrapped in parentheses, e.g. a caption Formula gives
		// "(Formula)"; it is shown as FieldName instead of the internal markers.
		String formulaCaption = "(" + application.getCaption( "Report", "Formula" ) + ")";
		String periodsCaption = "(" + application.getCaption( "Report", "Periods" ) + ")";
				
		int columnIndex = 0;
		for ( ReportColumn referenceColumnObject : reportDefinitionObject.getInternalColumns() ) {
			
			Document column = Templates.getGlobalTemplate( 
					reportDefinitionDatastore.getName(), 
					"ReportDefinitionColumn" )
				.createQuietly( 
						application, 
						reportDefinitionDatastore, // That's the trick! 
						report.getClientId() );
			
			column.setAccessRights( report.getAccessRights() );

			column.set( "ReportId", report.get( "Name" ) );
			
			String columnId = referenceColumnObject.getColumnId();
			// A column without its own id gets its zero-based position, e.g. the third such column
			// gets "2"; loadImpl matches column links against this value.
			if ( J.isEmpty( columnId ) ) {
				columnId = "" + columnIndex;
			}
			column.set( "Id", columnId );

			column.set( "Report", new Value( new DocumentLink( reportDefinition ) ) );
			
			String fieldName = referenceColumnObject.getFieldName();
			String formula = referenceColumnObject.getFormula();
			
			// Formula columns show the formula caption as FieldName and keep the text in Formula;
			// the internal "(Periods)" marker becomes the localized periods caption; any other
			// field name is translated.
			if ( formula != null ) {
				fieldName = formulaCaption;
				column.set( "FieldName", fieldName );
				translate( application, column, formula, true, internalFieldName, captionProc );
			}
			else {
				if ( fieldName.equals( "(Periods)" ) ) {
					fieldName = periodsCaption;
					column.set( "FieldName", fieldName );
				}
				else {
					translate( application, column, fieldName, false, internalFieldName, captionProc );
				}
			}
			
			column.set( "Visible", referenceColumnObject.isVisible() );
			column.set( "Flat", referenceColumnObject.isFlat() );
			column.set( "Aggregate", referenceColumnObject.getAggregate().name() );
			column.set( "Group", referenceColumnObject.getGroup() );
			
			
			column.set( "Caption", referenceColumnObject.getCaption() );
			
			// Only one chart role is stored, checked in this order, so a column with both an index
			// and a data position is stored as INDEX; no role gives an empty string.
			String data = "";
			if ( referenceColumnObject.getChartIndex() != -1 ) {
				data = "INDEX";
			}
			else if ( referenceColumnObject.getChartData() != -1 ) {
				data = "DATA";
			}
			else if ( referenceColumnObject.getChartZData() != -1 ) {
				data = "z-DATA";
			} 
			else if ( referenceColumnObject.getChartAnnotation() != -1 ) {
				data = "ANNOTATION";
			} 
			else if ( referenceColumnObject.isChartDiscriminator() ) {
				data = "DISCRIMINATOR";
			}
			column.set( "ChartData", data );
			
			column.set( "ValueBasedFormat", referenceColumnObject.getValueBasedFormats() != null ? referenceColumnObject.getValueBasedFormats().toString() : null );
			column.set( "NumberFormat", referenceColumnObject.getNumberFormat() );
			column.set( "SortKey", referenceColumnObject.getSortKey() );
			column.set( "Asc", referenceColumnObject.getAsc() );

			// A missing width is stored as 0.0; on the way back any non-null width is kept, so it
			// returns as 0.0 rather than null.
			column.set( "ColumnWidth", referenceColumnObject.getColumnWidth() != null ? referenceColumnObject.getColumnWidth().doubleValue() : 0.0d );

			column.set( "IsImported", referenceColumnObject.isImported() );
			column.set( "ImportKey", referenceColumnObject.getImportKey() );
			column.set( "LookupField", referenceColumnObject.getLookupField() );
			column.set( "ImportColumn", referenceColumnObject.getImportColumn() );
			column.set( "Mapping", referenceColumnObject.getMapping() );
			column.set( "DefaultValue", referenceColumnObject.getDefaultValue() );
			column.set( "Pattern", referenceColumnObject.getPattern() );
			column.set( "PageBreak", referenceColumnObject.getPageBreak() );
			column.set( "AutoTranslate", referenceColumnObject.getAutoTranslate() );

			column.set( "PeriodicColumnMode", referenceColumnObject.getPeriodicColumnMode().getName() );
			
			// Generated documents must not look new or modified, otherwise they would be saved
			// again; they take the Report's change state instead.
			column.setUnchanged(); // don't store, do not flag new / changed
			column.setChangeState( reportState );

			documents.add( column );

			// Add as link
			
			reportDefinition.collectionValue( "Columns" ).add( column );				

			columnIndex++;
			
		}
		
		// After conversion the names are in localized form, so the flag is cleared;
		// definition2report then converts them back to internal form.
		reportDefinition.set( "HasInternalFieldnames", new Value( false ) );

		reportDefinition.setUnchanged(); // don't store, do not flag new / changed
		reportDefinition.setChangeState( reportState );
		
		return documents;

	}

	
	public static Document definition2report( Document definition, ReportDefinitionDatastore reportDefinitionDatastore ) {
		
		// Saving a column only collects it for this transaction; null tells callers there is no
		// Report to write yet.
		if ( definition.getType().equals( "ReportDefinitionColumn" ) ) {
			addColumn( definition );
			return null;
		}
		
		Application application = definition.getApplication();
		
		// Starts from the columns collected earlier in this transaction; those copies take
		// precedence over the linked ones below.
		DocumentList columns = getColumns( definition );

		// Add the linked columns not yet collected in this transaction
		
		int i = 0;
		for ( Value link : definition.collectionValue( "Columns" ) ) {
			
			try {
				
				// Uses the document already attached to the link and loads it through the
				// application only when none is attached; load failures are logged and that column
				// is skipped without advancing the position.
				Document column = link.documentLinkValue().checkDocument();
				
				if ( column == null ) {
					column = application.getDocument( link.documentLinkValue() );
				}
				
				if ( ! containsColumn( columns, column ) ) {
					columns.add( i, column );
				}
				
				i++;
				
			} catch ( DataNotFoundException ex ) {

				application.log( ex );
				
			} catch ( AccessException ex ) {

				application.log( ex );
				
			}
			
		}
		
		return definition2report( definition, columns );
		
	}

	
	/**
	 * Builds a new Report from the header's non-column fields and the given columns, in list
	 * order, converting localized names back to internal form.
	 */
	public static Document definition2report( Document definition, DocumentList columns ) {
		
		Application application = definition.getApplication();
		
		Datastore reportDatastore = application.getDatastore( "Reports" );
		
		Document report = application.getTemplate( "Reports", "Report" )
				.createQuietly( application, reportDatastore, definition.getClientId() );

		report.setAccessRights( definition.getAccessRights() );
		// The header Id becomes the Report Name, the key used by loadImpl.
		report.set( "Name", definition.get( "Id" ) );
		

		// A missing Id is only marked as an error on the header; the Report is still built and
		// returned.
		if ( definition.getValue( "Id" ).isNull() ) {
			definition.markError( "Id", Loc.system( "NotNull" ) );
		}
		
		
		// Unlike report2definition, every non-column field from index 1 on is copied without a
		// hasValue check.
		for ( int i = 1; i < definition.size(); i++ ) {
			String field = definition.getField( i ).getName();
			if ( ! ReportDefinition.isColumnField( field ) ) {
				report.set( field, definition.getValue( field ) );
			}
		}
		
		ReportDefinition reportDefinitionObject = new ReportDefinition( report );
		
		// When set, the names are taken as already internal and retranslate returns them
		// unchanged.
		boolean internalFieldNames = 
				definition.hasValue( "HasInternalFieldnames" ) &&
				definition.booleanValue( "HasInternalFieldnames" );
		
		TemplateFactory container = application.getDatastore( report.stringValue( "Datastore" ) ).getTemplateContainer();

		DocumentCaptionPathProcessor captionProc = new DocumentCaptionPathProcessor( report.stringValue( "DocumentType" ),
				new SimpleTranslator( application ), container );
		
		String periodsCaption = "(" + application.getCaption( "Report", "Periods" ) + ")";
				
		for ( Document column : columns ) {

			String columnId = column.stringValue( "Id");
			
			String fieldName = column.stringValue( "FieldName" );
			String formula = column.stringValue( "Formula" );
			// Ends up true only when the formula passes validation and converts to internal form;
			// otherwise the text is kept as typed and flagged invalid.
			boolean validFormula = false; // Just to be ignored if we don't have a formula
			
			if ( formula != null ) {

				if ( validateFormula( definition, column.createDocumentLink(), formula, captionProc ) ) {
					
					// The localized formula caption in FieldName is replaced by the internal
					// "(Formula)" marker.
					fieldName = "(Formula)";
					
					String formulaTranslated = retranslate( application, formula, true, internalFieldNames, captionProc );
					
					// A null result means conversion failed; the localized text stays and
					// validFormula stays false.
					if ( formulaTranslated == null ) {
						// Got trouble translating the formula into system mode. Leave it like it is.
					}
					else {
						formula = formulaTranslated;
						validFormula = true;
					}
					
				}
				
			}
			else {
				
				// The localized periods caption written by report2definition is mapped back to the
				// internal marker.
				if ( fieldName.equals( periodsCaption ) ) {
					fieldName = "(Periods)";
				}
				else {

					String fieldNameTranslated = retranslate( application, fieldName, false, internalFieldNames, captionProc );
					
					if ( fieldNameTranslated == null ) {
						// Got trouble translating the field name into system mode. Leave it like it is.
					}
					else {
						fieldName = fieldNameTranslated;
					}
					
				}
				
			}
			
			boolean visible = column.booleanValue( "Visible" );
			boolean flat = column.booleanValue( "Flat" );
			// Enum.valueOf needs the exact constant name, as written by report2definition with
			// name(); any other text throws.
			Aggregator.Type aggregate = Aggregator.Type.valueOf( column.stringValue( "Aggregate" ) );
			boolean group = column.booleanValue( "Group" );
			boolean pageBreak = column.booleanValue( "PageBreak" );
			
			String caption = column.stringValue( "Caption" );
			
			String data = column.stringValue( "ChartData" );

			// Each chart role comes back as 1 when chosen and -1 otherwise, so the original
			// positions are not restored: an index of 3 returns as 1.
			int chartIndex = J.equal( data, "INDEX" ) ? 1 : -1;
			int chartData = J.equal( data, "DATA" ) ? 1 : -1;
			int chartZData = J.equal( data, "z-DATA" ) ? 1 : -1;
			int chartAnnotation = J.equal( data, "ANNOTATION" ) ? 1 : -1;
			boolean chartDiscriminator = J.equal( data, "DISCRIMINATOR" );

			ValueBasedFormats valueBasedFormats = null;
			String format = column.stringValue( "ValueBasedFormat" );
			// A ValueBasedFormat that fails to parse is marked as an error on the column, and the
			// column gets no value-based formats.
			if ( format != null ) {
				try {
					valueBasedFormats = ValueBasedFormatsImpl.parse( format );
				} catch ( Exception ex ) {
					application.log( ex );
					column.markError( "ValueBasedFormat", new LocalizedString( "Validity", "invalid value-based format" ) );
				}
			}
			
			String numberFormat = column.stringValue( "NumberFormat" );
			
			String sortKey = column.stringValue( "SortKey" );
			boolean asc = column.booleanValue( "Asc" );
			
			// A null ColumnWidth stays null, so the report keeps no width for that column.
			Double columnWidth = null;
			Value width = column.getValue( "ColumnWidth" );
			if ( ! width.isNull() ) {
				columnWidth = new Double( width.doubleValue() );
			}

			PeriodicColumnMode periodicColumnMode;
			
			try {
				// An unknown or missing mode name falls back to the default mode rather than
				// failing the save.
				periodicColumnMode = PeriodicColumnMode.forName( column.stringValue( "PeriodicColumnMode" ) );
			} catch ( ClassNotFoundException ex ) {
				periodicColumnMode = PeriodicColumnMode.DEFAULT;
			}
			
			// Checked on the final internal field name, after the periods caption was mapped back.
			boolean periodsPlaceHolder = 
					ReportUtils.isPeriods( fieldName, application );
			
			
			boolean isImported = column.booleanValue( "IsImported" );
			boolean importKey = column.booleanValue( "ImportKey" );
			String importColumn = column.stringValue( "ImportColumn" );
			String lookupField = column.stringValue( "LookupField" );
			ValueList mapping = column.collectionValue( "Mapping" );
			String defaultValue = column.stringValue( "DefaultValue" );
			String pattern = column.stringValue( "Pattern" );
			boolean autoTranslate = column.booleanValue( "AutoTranslate" );

			ReportColumn referenceColumn = reportDefinitionObject.add( 
					fieldName,
					visible,
					flat,
					aggregate,
					group,
					pageBreak,
					formula,
					caption,
					chartIndex,
					chartData,
					chartZData,
					chartAnnotation,
					chartDiscriminator,
					valueBasedFormats,
					numberFormat,
					sortKey,
					asc,
					columnWidth, 
					periodicColumnMode, 
					periodsPlaceHolder, 
					isImported, 
					importKey, 
					importColumn, 
					lookupField, 
					mapping, 
					defaultValue, 
					pattern, 
					autoTranslate,
					columnId );
			
			
			// Records on the report column whether its formula was validated and converted.
			referenceColumn.setValidFormula( validFormula );
			
		}
		
		reportDefinitionObject.setInternational( true );
		
		return reportDefinitionObject.toDocument( application );
		
	}

	
	@Override
	public boolean updateImpl( Document document, Set<String> updateHints ) throws DataNotFoundException, DatastoreException {

		// For a column this only collects it and returns null, so the block below runs only for a
		// header.
		Document reportDocument = definition2report( document, this );
		
		if ( document.getType().equals( "ReportDefinitionColumn" ) ) {
			
			// Puts the updated column into the document pool under its own link, with an Update
			// action.
			getDocumentPool().put( document.getClientId(), new DocumentLink( document ), this, PersistenceAction.Update );
			
		}
		
		if ( reportDocument != null ) {
			
			// Does this report store already exist?
			Document old = application.load( reportDocument.createDocumentLink() );
			
			reportDatastore.update( reportDocument, UpdateHints.ALL );

			// Missing or changed rights on the stored Report trigger ReportUtils.markReportsDirty
			// for the application.
			if ( old != null && ( ( old.getAccessRights() == null ) || ( ! old.getAccessRights().equals( reportDocument.getAccessRights() ) ) ) ) {
				
				// Access rights changed: mark all reports dirty
				ReportUtils.markReportsDirty( application );
				
			}
			
			ChangeState changeState = reportDocument.getChangeState();
			
			// Columns is unlinked only when the reports store left the Report in the Saved state.
			if ( changeState == ChangeState.Saved ) {

				document.collectionValue( "Columns" ).unlink();

			}

			// The collected columns and the header take the Report's resulting state.
			for ( Document column : getColumns( document ) ) {
				column.setChangeState( changeState );
			}

			document.setChangeState( changeState );
			
		}
		
		
		return true;
	}

	
	@Override
	public void deleteImpl( Document document, String archiveName ) throws DataNotFoundException, DatastoreException {

		// Deleting a column only collects it, so nothing is removed from the reports store;
		// deleting a header deletes the whole Report under the given archive name.
		Document reportDocument = definition2report( document, this );
		
		if ( reportDocument != null ) {
			reportDatastore.delete( reportDocument, archiveName );
		}
		
		return;
	}

	
	@Override
	protected void checkStructureImpl( boolean publish ) {}

	
	@Override
	public void setDefinition( Document configDocument ) {
	}


	/**
	 * Convenience accessor.
	 */
	public static ReportDefinitionDatastore getInstance( Application application ) {
		return application.getComponentOfType( ReportDefinitionDatastore.class );
	}
	
	/**
     * Sets the column's field name or formula, translating internal field
     * names into localized ones if the report uses internal field names.
     */
    private static void translate(
            Application application, Document column, String text, boolean isFormula, boolean internalFieldName,
            DocumentCaptionPathProcessor captionProc ) {

        // Without internal names the text is already localized and is stored as given.
        if ( ! internalFieldName ) {

        	if ( ! isFormula ) {
            	column.setValue( "FieldName", text );
            }
            else {
            	column.setValue( "Formula", text );
            }

        }
        else {

            if ( ! isFormula ) {

                String substitution = text;
                boolean isFigure = false;

                // A trailing " *" marks a figure field: it is stripped before caption translation
                // and added back, e.g. "Amount *" is translated as "Amount" and returned with "
                // *".
                if ( substitution.endsWith( " *" ) ) {
                    substitution = substitution.substring( 0, substitution.length() - " *".length() );
                    isFigure = true;
                }
                
                try {
                    
                	substitution = captionProc.translate( application, substitution );
                    
                    if ( isFigure ) {
                        substitution += " *";
                    }
                    
                    column.setValue( "FieldName", substitution );
                    
                } catch ( LocalizationException ex ) {
                
                	// Anything wrong with the input value, as in the case of dependent fields,
                    // free text or deleted fields, or anyhing else... keep original abstract
                    // text.
                    column.setValue( "FieldName", text );
                    
                }

            }
            else {
            	
                try {
                
                    Expression expression = Expression.parse( text );
                    
                    // Parses the formula and rewrites its field paths as localized captions
                    // through the same caption processor.
                    String localized = expression.toLocalizedString( application, captionProc );

                    // Both a null result and the text "null" count as failure, so the internal
                    // text is kept.
                    if ( localized == null || localized.equals( "null" ) ) {

                        // problem - leave abstract
                        column.setValue( "Formula", text );
                        column.set( "FormulaIsValidAndInternalized", true );
                    
                    }
                    else {

                        column.setValue( "Formula", localized );
                        column.set( "FormulaIsValidAndInternalized", false );

                    }
                    
                }
                catch ( Exception any ) {
                
                	// problem - leave abstract
                    column.setValue( "Formula", text );
                    
                }
            
            }
            
        }

    }
	
	
    /**
     * Reverses translate().
     */
    private static String retranslate( 
            Application application, String value, boolean isFormula, boolean internalFieldName, DocumentCaptionPathProcessor captionProc ) {

    	// Now using document caption processor
    	
    	if ( internalFieldName ) {
    		
    		// Nothing to translate - is already system names
    		return value;
    		
    	}
    	else {
    	
    		// Mirrors translate: field names go through the caption processor, formulas through
    		// Expression.
    		if ( ! isFormula ) {

    			// Works on a copy of the value, so the comparison below can still test the
    			// original input.
    			String fieldName = new String( value );
    			
    			try {
                    
                    boolean isFigure = false;
                    
                    if ( fieldName.endsWith( " *" ) ) {
                        fieldName = fieldName.substring( 0, fieldName.length() - " *".length() );
                        isFigure = true;
                    }
                    
                    fieldName = captionProc.retranslate( application, fieldName );
                    
                    // An empty result from a non-empty input counts as an unknown caption; null
                    // tells the caller to keep the localized text.
                    if ( fieldName.isEmpty() && ! value.isEmpty() ) {
                        
                        // the error is handled on the UI side
                        // (highlight column with invalid field name)
                        // we can't throw an exception here. Just return null as
                        // a sign that obviously the field name is crap
                    	
                    	return null;
                        
                    }
                    
                    if ( isFigure ) {
                        fieldName += " *";
                    }
                    
                    return fieldName;

    			} catch ( LocalizationException ex ) {

    				// the error is handled on the UI side
    				// (highlight column with invalid field name)
    				// we can't throw an exception here. Just return null as
    				// a sign that obviously the field name is crap
                	
    				return null;
    			
    			}
    			
    		}
    		else {

    			String expressionString = new String( value );
    			
       		 	try {
    			
       		 		// Parses the localized formula and rewrites it with internal field paths.
       		 		Expression expression = Expression.parse( expressionString );
    	            
    	            String systemString = expression.toSystemString( application, captionProc );

    	            // The text "null" counts as failure, as in translate.
    	            if ( systemString.equals( "null" ) ) {

    	            	// I cannot throw an exception here. We must handle the invalid
    	            	// formula on the UI side!
    	            	
                        return null;
    	            	
    	            };
    	            
    	            return systemString;
    	        	
    			} 
    			catch ( Exception any ) {
    				
    				// I cannot throw an exception here. We must handle the invalid
                	// formula on the UI side!
                	
                    return null;
    			
    			}

    		}
    	
    	}
    	
    }
    
    
    private static boolean validateFormula( Document definition, DocumentLink columnLink, String value, DocumentCaptionPathProcessor captionProc ) {

    	Application application = definition.getApplication();
    	
        // Allowed first-hop field names are read from application data under the definition type
        // plus "_linked" or "_nonlinked"; if one is absent, contains fails inside the try and the
        // formula counts as invalid.
        @SuppressWarnings("unchecked")
        Collection<String> linkedFieldNames = (Collection<String>)application.getData( definition.getType() + "_linked" );

        @SuppressWarnings("unchecked")
        Collection<String> nonLinkedFieldNames = (Collection<String>)application.getData( definition.getType() + "_nonlinked" );

        boolean formulaOkay = true;
        // Collects the failing field paths, joined by ", ", for the not-found message below.
        StringList formulaFields = new StringList( ", " );

        String formula = value;
        
        try {

            Expression expression = Expression.parse( formula );

            // Field paths are resolved from the formula's localized captions.
            List<String> fieldNamePaths = expression.getFieldNamePaths( application, captionProc );
            Iterator<String> j = fieldNamePaths.iterator();
            boolean linked = false;
            while ( j.hasNext() ) {
                String fieldNamePath = j.next();
                // A dotted path is a linked field: only its first hop is checked against the
                // linked list, plain or with " *", e.g. "Customer.Name" checks "Customer" and
                // "Customer *".
                if ( fieldNamePath.indexOf( '.' ) != -1 ) {

                    // if we have a linked field, the first hop must be valid as well
                    linked = true;
                    String firstField = fieldNamePath.substring( 0, fieldNamePath.indexOf( '.' ) );
                    String firstFieldFigure = firstField + " *";
                    if ( ( ! linkedFieldNames.contains( firstField ) ) && ( ! linkedFieldNames.contains( firstFieldFigure ) ) ) {
                        formulaOkay = false;
                        formulaFields.add( fieldNamePath );
                    }
                }
                else {
                    String fieldNamePathFigure = fieldNamePath + " *";
                    if ( ( ! nonLinkedFieldNames.contains( fieldNamePath ) ) && ( ! nonLinkedFieldNames.contains( fieldNamePathFigure ) ) ) {
                        formulaOkay = false;
                        formulaFields.add( fieldNamePath );
                    }
                }
            }

            // When every name passes and at least one path is linked, the full conversion to
            // system form is tried as well, and its failing text is added to the list.
            if ( formulaOkay && linked ) {
                try {
                    expression.toSystemString( application, captionProc );
                } catch ( LocalizationException ex ) {
                    formulaOkay = false;
                    formulaFields.add( ex.getText() );
                }
            }

        } 
        catch ( Exception ex ) {
            // Any parse or lookup failure makes the formula invalid, with no field list.
            formulaOkay = false;
        }

        if ( ! formulaOkay ) {

        	// Errors are marked only on the column's open Gui5 view; the cast needs a
        	// Gui5Application, and a BsmException simply leaves no view to mark.
        	Gui5EnabledView view = null;
        	
			try {
				view = ((Gui5Application)application).getView( new Gui5Ref( columnLink ), false );
			} catch ( BsmException e ) {
			}
			
    		if ( view != null ) {
				
				Document document = view.getDocument();

	            document.markError( "Formula", new LocalizedString( 
	            		"Validity", "invalid formula: please use solely localized field names: field paths must start with a supported field (see ...)" ) );
	            if ( formulaFields.size() > 0 ) {
	            	document.markError( "Formula", Phrase.notFound( formulaFields.toString() ) );
	            }
	            
    		}
            
        }
    	
        // The result does not depend on whether a view was found and marked.
        return formulaOkay;
        
    }

	
	/**
	 * A header is keyed by its Id and a column by its ReportId, so both resolve to the same entry
	 * in the transaction map.
	 */
	private static String getDefinitionId( Document document ) {

		if ( document.getType().equals( "ReportDefinition" ) ) {
			return document.stringValue( "Id" );
		}
		else {
			return document.stringValue( "ReportId" );
		}
		
	}
	
	
	
	/**
	 * Returns the live list for the document's definition, creating the transaction map and the
	 * list on first use; items added to it stay for the rest of the transaction.
	 */
	private static DocumentList getColumns( Document document ) {
		
		Application application = document.getApplication();
		
		String definitionId = getDefinitionId( document );
		
		
		@SuppressWarnings("unchecked")
		Map<String, DocumentList> columns = (Map<String, DocumentList>)application.currentTransaction().get( TRANSACTION_KEY );
		
		if ( columns == null ) {
			columns = new HashMap<>();
			application.currentTransaction().put( TRANSACTION_KEY, columns );
		}
		
		DocumentList definitionColumns = columns.get( definitionId );
		
		if ( definitionColumns == null ) {
			definitionColumns = new DocumentList();
			columns.put( definitionId, definitionColumns );
		}
		
		return definitionColumns;
		
		
	}

	
	/**
	 * Adds the column to its definition's collection unless a column with equal keys is already
	 * there.
	 */
	private static void addColumn( Document column ) {

		DocumentList columns = getColumns( column );

		if ( ! containsColumn( columns, column ) ) {
			columns.add( column );
		}
		
	}
	
	
	/**
	 * Linear scan comparing keys with equalKeys, not object identity, so a reloaded copy of a
	 * collected column counts as present.
	 */
	private static boolean containsColumn( DocumentList columns, Document column ) {

		for ( Document document : columns ) {
			if ( document.equalKeys( column ) ) {
				return true;
			}
		}
	
		return false;
		
	}


	/**
	 * Removes the cached header from the application's document pool, keyed by this store's name,
	 * the ReportDefinition type and the document's Name value.
	 */
	public static void clearCache( Document reportDefinition  ) {

		Application application = reportDefinition.getApplication();
		
		DocumentLink link = new DocumentLink( ReportDefinitionDatastore.DATASTORE_NAME, "ReportDefinition", reportDefinition.get( "Name" ) );
		
		application.getDocumentPool().uncache( reportDefinition.getClientId(), link );
		
	}
	
	
}
