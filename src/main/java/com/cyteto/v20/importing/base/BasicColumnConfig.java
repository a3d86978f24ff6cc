/*
 * Maps one source column of an imported row to a value for one target field. map chooses one
 * strategy in a fixed priority: the fixed value, then the filter, then a linked-document lookup,
 * then the row value itself with an optional default. The linked lookup reads each nested column
 * config's cell as the matching field type of the target template and adds one equality condition
 * per cell to a query. It accepts the result only when exactly one document matches.
 * generateHtmlPreview describes the mapping, taking the column name from columnNames at dataIndex.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.Filter;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.HtmlUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BasicColumnConfig implements ColumnConfig {

	/**
	 * Index of the cell in the row. The fixed-value constructor sets it to 0, because map never
	 * reads the cell in that case.
	 */
	private int dataIndex;
	private String fieldName;
	private Filter filter;
	private boolean isIdentifyingKey = false;
	/**
	 * When non-null, map returns it for every row and ignores the cell, the filter and any link
	 * settings.
	 */
	private Value fixedValue;

	// fields for linked documents
	private List<ColumnConfig> linkedColumnConfigs;
	/**
	 * Stays null when the type was given without a datastore prefix. The query and template lookup
	 * then use no explicit datastore.
	 */
	private String linkedDatastoreName;
	private String linkedDocumentType;

	/**
	 * Used only on the plain pass-through path, when the cell is null or holds a null value.
	 */
	private Value defaultValue;

	public BasicColumnConfig( Value fixedValue, String fieldName ) {
		this( 0, fieldName );
		this.fixedValue = fixedValue;
	}

	public BasicColumnConfig( int dataIndex, String fieldName, boolean isIdentifyingKey ) {
		this.dataIndex = dataIndex;
		this.fieldName = fieldName;
		this.isIdentifyingKey = isIdentifyingKey;
	}

	public BasicColumnConfig( int dataIndex, String fieldName ) {
		this( dataIndex, fieldName, false );
	}

	public BasicColumnConfig( int dataIndex, String fieldName, Value defaultValue ) {
		this( dataIndex, fieldName, false );
		this.defaultValue = defaultValue;
	}

	public BasicColumnConfig( int dataIndex, String fieldName, Filter filter ) {
		this( dataIndex, fieldName, false, filter );
	}

	public BasicColumnConfig( int dataIndex, String fieldName, boolean isIdentifyingKey, Filter filter ) {
		this( dataIndex, fieldName, isIdentifyingKey );
		this.filter = filter;
	}

	/**
	 * For linked documents: Ex: to find the document to store in field "fieldName" in "sourceDocument"
	 * the configured source columns are searched for a document of given type. Columns flagged with
	 * {@link ColumnConfig#isIdentifyingKey()} must provide a non-null value, otherwise a null value is returned.
	 * Null values for any other columns may be ok.
	 *
	 * @param linkedDocumentType Name of template of linked document, optionally prefixed with "datastore."
	 * @param fieldName Name of field to store link in
	 */
	public BasicColumnConfig( String linkedDocumentType, List<ColumnConfig> linkedColumnConfigs,
			String fieldName, boolean isIdentifyingKey ) {
		// Example: "crm.Customer" gives datastore "crm" and type "Customer". Only the first two
		// dot-separated parts are kept.
		if ( linkedDocumentType.indexOf( "." ) != -1 ) {
			String[] parts = linkedDocumentType.split( "\\." );
			linkedDatastoreName = parts[0];
			this.linkedDocumentType = parts[1];
		} else {
			this.linkedDocumentType = linkedDocumentType;
		}

		this.linkedColumnConfigs = linkedColumnConfigs;
		this.fieldName = fieldName;
		this.isIdentifyingKey = isIdentifyingKey;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public int getDataIndex() {
		return dataIndex;
	}

	@Override
	public Value map( Value value, RowData currentRow, Application application, Log log, ImportResult result ) {
		// Only one branch applies per call. A filter receives the raw value and its result is
		// returned as is, so no default is applied after it.
		if ( fixedValue != null ) {

			return fixedValue;

		} else if ( filter != null ) {
			
			return filter.filter( value );

		} else if ( linkedColumnConfigs != null ) {

			// find a single linked document
			Query query = Query.create( false, linkedDocumentType );
			DocumentTemplate targetTemplate = application.getTemplate( linkedDocumentType );
			if ( linkedDatastoreName != null ) {
				query.setDatastore( linkedDatastoreName );
				// The template is fetched again from the named datastore, so that the field types
				// used to read the row match the queried store.
				targetTemplate = application.getTemplate( linkedDatastoreName, linkedDocumentType );
			}
			List<Value> keys = new ArrayList<Value>();
			for ( ColumnConfig columnConfig : linkedColumnConfigs ) {
				DocumentField field = targetTemplate.getField( columnConfig.getFieldName() );
				// An unknown field stops the whole lookup and returns a link-typed Value built
				// from the type constant alone. A message is logged only if a log was passed.
				if ( field == null ) {
					if ( log != null ) {
						log.log( Log.ERROR, new LocalizedString( "Importing", "Unknown field $0",
								columnConfig.getFieldName() ) );
					}
					return new Value( Value.DOCUMENT_LINK );
				}
				Value currentValue = currentRow.get( columnConfig.getDataIndex(), field.getType() );

				// An identifying key without a value ends the lookup before any query runs. Null
				// values in other columns still become conditions.
				if ( currentValue.isNull() && columnConfig.isIdentifyingKey() ) {
					return new Value( Value.DOCUMENT_LINK );
				}

				// numeric values for string fields are formatted without grouping or trailing zeros
				Value key = null;
				// Numbers in string fields are turned into text so they compare as strings.
				// Example: INTEGER 1234 becomes "1234", and FLOAT 12.50 becomes "12.5". The shared
				// static formats are locked because DecimalFormat instances are not thread-safe.
				if ( field.getType() == Value.STRING && currentValue.getType() == Value.INTEGER ) {
					synchronized ( INTEGER_FORMAT ) {
						key = new Value( INTEGER_FORMAT.format( currentValue.intValue() ) );
					}
				} else if ( field.getType() == Value.STRING && currentValue.getType() == Value.FLOAT ) {
					synchronized ( DOUBLE_FORMAT ) {
						key = new Value( DOUBLE_FORMAT.format( currentValue.doubleValue() ) );
					}
				} else {
					key = currentValue;
				}
				query.add( Query.exp( columnConfig.getFieldName(), "=", key ) );
				keys.add( key );
			}

			// With zero matches the empty link-typed Value is returned. With exactly one match,
			// the first link in the result is returned. With more than one match, the keys are
			// logged joined by ", " and the empty link is returned.
			CollectionDocument documents = application.perform( query );
			if ( documents.getDocumentCount() == 0 ) {
				return new Value( Value.DOCUMENT_LINK );
			} else if ( documents.getDocumentCount() == 1 ) {
				return new Value( documents.getDocumentLink( 0 ) );
			} else {
				if ( log != null ) {
					log.log( Log.ERROR, new LocalizedString( "Importing", "More than one document found for keys $0",
							CollectionUtils.toString( keys, ", " ) ) );
				}
				return new Value( Value.DOCUMENT_LINK );
			}

		} else {

			// A non-null value passes through unchanged. A null value with no default is returned
			// as null.
			if ( value == null || value.isNull() ) {
				if ( defaultValue != null ) {
					return defaultValue;
				}
			}
			return value;

		}
	}

	/**
	 * The '#' digits drop trailing zeros, so 3.0 formats as "3". Up to 18 fraction digits are
	 * kept.
	 */
	public static final NumberFormat DOUBLE_FORMAT = new DecimalFormat( "####.##################" );
	public static final NumberFormat INTEGER_FORMAT = new DecimalFormat( "####" );


	@Override
	public void generateHtmlPreview( StringBuffer html, Application application, DocumentTemplate template,
			List<String> columnNames ) {
		DocumentField field = template.getField( getFieldName() );
		// A missing field still produces a preview line rather than an error.
		String localizedFieldName = field == null ? "unknown field" : field.getCaption().toString( application );
		String columnName = HtmlUtils.escapeHtml( getColumnName( application, columnNames, getDataIndex() ) );
		html.append( application.getCaption( "Importing", "Source column" ) + ": " + getDataIndex()
				+ " [" + columnName + "] "
				+ application.getCaption( "Importing", "Target field" ) + ": " + getFieldName() + " (" + localizedFieldName + ")" );
	}


	private String getColumnName( Application application, List<String> columnNames, int dataIndex ) {
		if ( columnNames == null ) {
			return application.getCaption( "Importing", "no column names available" );
		} else {
			// Example: with 3 column names and dataIndex 5, the preview shows "only 3 columns
			// available" instead of a name.
			if ( dataIndex >= columnNames.size() ) {
				return new LocalizedString( "Importing", "only $0 columns available", "" + columnNames.size() ).toString( application );
			} else {
				return columnNames.get( dataIndex );
			}
		}
	}


	@Override
	public boolean isIdentifyingKey() {
		return isIdentifyingKey;
	}


	@Override
	public String getColumnName() {
		return null;
	}

}
