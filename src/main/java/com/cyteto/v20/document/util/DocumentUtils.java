package com.cyteto.v20.document.util;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.cache.SimpleDocumentPool;
import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.report.MultiClientAuthentication;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DirDiff;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.diffpatch.impl.DocumentDiff;
import com.cyteto.v20.workflow.eventlog.EventLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Utilities to work with Documents.
 */
public class DocumentUtils {

	private static final Logger logger = Logger.getLogger( "bsm" );

	public static final String RI_PREFIX = "RI_";
	public static final String XI_PREFIX = "XI_";
	public static final String XI_RELATION_SUFFIX = "Relation";

	/**
	 * The classes written into the entries of a document ZIP stream by <code>zip</code>.
	 */
	private static final Set<String> ZIP_ENTRY_CLASSES = new HashSet<String>( Arrays.asList(
			HashMap.class.getName(), ArrayList.class.getName(), String.class.getName(),
			SerializedValue.class.getName() ) );

	/**
	 * Store all values of a document in a map. The map can later be read back into a document with
	 * <code>readValues</code>.
	 * 
	 * @param document The document whose values are to be stored.
	 * @param values The map into which to insert the values.
	 */
	public static void storeValues( Document document, Map<String, Object> values ) {
		IndividualAccessRights accessRights = document.getAccessRights();
		if ( accessRights != null ) {
			// This key sits in the same map as field names, so a field called
			// "Property.AccessRights" would collide with it.
			values.put( "Property.AccessRights", accessRights.toString() );
		}
		for ( int i = 0; i < document.size(); i++ ) {
			Value value = document.getValue( i );

			// Collections are stored as lists of serializable values, all other values as strings.
			// Values are keyed by the field name, not by the field index.
			if ( value.getType() == Value.COLLECTION ) {
				ValueList collection = value.collectionValue();
				List<SerializedValue> storedCollection = new ArrayList<SerializedValue>();
				for ( int c = 0; c < collection.size(); c++ ) {
					storedCollection.add( new SerializedValue( collection.get( c ) ) );
				}
				// The map key is the field name, so readValues matches fields by name. Fields
				// missing from the map stay untouched there, and map keys without a matching field
				// are ignored.
				values.put( document.getName( i ), storedCollection );
			} else {
				values.put( document.getName( i ), document.stringValue( i ) );
			}
		}
	}

	public static void readValues( Document document, Map values ) {
		String individualSerialized = (String) values.get( "Property.AccessRights" );
		if ( individualSerialized != null ) {
			try {
				document.setAccessRights( new IndividualAccessRights( individualSerialized ) );
			} catch ( ParseException ex ) {
				// Unparsable access rights are logged, and the document keeps whatever access
				// rights it already had.
				logger.fatal( "Warning: cannot parse individual access rights '" + individualSerialized
						+ "'. Continue with default." );
			}
		}

		for ( int i = 0; i < document.size(); i++ ) {
			String name = document.getName( i );
			if ( values.containsKey( name ) ) {
				// The branch follows the type of the target field, not the stored object. A
				// collection field therefore expects a List of SerializedValue under its name, and
				// any other field expects a String.
				if ( document.getValue( i ).getType() == Value.COLLECTION ) {
					List list = (List) values.get( name );
					ValueList collection = document.collectionValue( i );
					// The existing collection is emptied first, so the stored list replaces it
					// rather than being appended. An empty stored list leaves the collection
					// empty.
					collection.clear();
					for ( int c = 0; c < list.size(); c++ ) {
						collection.add( ( (SerializedValue) list.get( c ) ).toValue() );
					}
				} else {
					String value = (String) values.get( name );
					document.setValue( i, value );
				}
			}
		}
	}

	/**
	 * Export the contents of a datastore into a ZIP file.
	 * 
	 * @param clientId The clientId whose documents shall be exported from the datastore.
	 * @param query The query to restrict the data to be exported.
	 * @param datastore The datastore to export.
	 * @param out The stream to export to.
	 * @throws IOException
	 */
	public static void zip( String clientId, Query query, Datastore datastore, OutputStream out )
			throws IOException {
		Set<Datastore> datastores = new HashSet<Datastore>();
		datastores.add( datastore );
		zip( clientId, query, datastores, out );
	}

	/**
	 * Export the contents from a list of datastores into a ZIP file.
	 * 
	 * @param clientId The clientId whose documents shall be exported from the datastore.
	 * @param query The query to restrict the data to be exported.
	 * @param datastores The datastores to export.
	 * @param out The stream to export to.
	 * @throws IOException
	 */
	public static void zip( String clientId, Query query, Set<Datastore> datastores, OutputStream out )
			throws IOException {
		// With no datastores the method returns before a ZipOutputStream is created, so nothing at
		// all is written to out.
		if ( datastores.size() == 0 ) {
			return;
		}
		Application application = new ComponentApplication( clientId );
		final ZipOutputStream zout = new ZipOutputStream( out );
		// Setting the special property on the caller's query changes that query object for later
		// use as well.
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		// For all datastores..
		int datastoreIndex = 0;
		for ( final Datastore datastore : datastores ) {
			logger.fatal( "Zipping datastore " + ( datastoreIndex + 1 ) + "/" + datastores.size() + ": "
					+ datastore.getName() );
			datastoreIndex++;
			// First pass: count the documents for the progress log.
			final Value documentCount = new Value( 0 );
			datastore.query( query, new QueryResultIterator( application, false ) {

				@Override
				public boolean iterateImpl( Document document ) {
					documentCount.setValue( documentCount.intValue() + 1 );
					return true;
				}

			} );

			// For all documents in the datastore..
			datastore.query( query, new QueryResultIterator( application, false ) {

				int documentIndex = 0;

				public boolean iterateImpl( Document document ) {
					try {
						document.setApplication( application );
						logger.fatal( "Zip document " + ( documentIndex + 1 ) + "/" + documentCount + ": "
								+ document );
						documentIndex++;
						zip( document, zout );
						return true;
					} catch ( IOException ex ) {
						// iterateImpl cannot throw IOException, so the exception is wrapped to
						// abort the query. It reaches the caller unchecked.
						throw new RuntimeException( ex );
					}
				}

			} );
		}
		// Closing the ZipOutputStream also closes the caller's out stream.
		zout.close();
		logger.fatal( "Zipping OK." );
	}

	public static void zip( CollectionDocument documents, OutputStream out )
			throws IOException {
		ZipOutputStream zout = new ZipOutputStream( out );
		for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
			zip( documents.getDocument( i ), zout );
		}
		// As above, out is closed together with the ZIP stream.
		zout.close();
	}

	/**
	 * Export a document into a ZIP stream. Note that the ZIP stream is not closed by the method..
	 * You must close it yourself.
	 * 
	 * @param document
	 * @param zout
	 * @throws IOException
	 */
	public static void zip( Document document, ZipOutputStream zout )
			throws IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		DocumentUtils.storeValues( document, map );
		// The entry name is the document link. unzip parses it back into a DocumentLink to find
		// the datastore and type, so it must stay a link string.
		ZipEntry entry = new ZipEntry( document.createDocumentLink().toString() );
		zout.putNextEntry( entry );
		// A fresh ObjectOutputStream is used per entry so that each entry carries its own stream
		// header and can be read back independently by unzip.
		ObjectOutputStream oout = new ObjectOutputStream( zout );
		oout.writeObject( map );
	}

	public static void unzip( Application application, InputStream in, boolean overwrite )
			throws IOException {
		unzip( application, in, overwrite, null );
	}

	/**
	 * Unzip a stream and save its contents into the target database. Only the fields contained in
	 * the zip entries are set.
	 * 
	 * @param application The application directing the serialization.
	 * @param in The stream to import. The stream should be the stream of a zip file. It is closed
	 *            at the end of the method.
	 * @param overwrite Whether existing documents shall be overwritten.
	 * @param datastoreNames Restricts the process to the specified datastores. If you pass null,
	 *            then all datastores listed in the zip file are processed.
	 */
	@SuppressWarnings( "unchecked" )
	public static void unzip( Application application, InputStream in, boolean overwrite,
			Set<String> datastoreNames )
			throws IOException {

		ZipInputStream zin = new ZipInputStream( in );
		ZipEntry entry;
		int counter = 1;
		long t0 = System.currentTimeMillis();
		while ( ( entry = zin.getNextEntry() ) != null ) {
			try {
				DocumentLink link = new DocumentLink( entry.getName() );
				
				// Skip documents from wrong datastores
				String datastoreName = link.getDatastore();
				// A null set means every datastore named in the ZIP entries is imported.
				if ( ( datastoreNames != null ) && ( !datastoreNames.contains( datastoreName ) ) ) {
					continue;
				}
				
				Datastore datastore = application.getDatastore( datastoreName );
				// The application's own datastores are tried first, then the server-wide ones. An
				// entry whose datastore is found in neither is logged and skipped.
				if ( datastore == null ) {
					datastore = Server.getServer().getDatastore( datastoreName );
				}
				if ( datastore == null ) {
					logger.fatal( "Skipping " + link + ". Reason: datastore " + link.getDatastore()
							+ " not found." );
					continue;
				}
				// A new ObjectInputStream is opened for each entry because each entry was written
				// with its own ObjectOutputStream and so starts with its own stream header.
				ObjectInputStream oin = new ObjectInputStream( zin ) {

					@Override
					protected Class<?> resolveClass( ObjectStreamClass desc )
							throws IOException, ClassNotFoundException {
						// Only the classes that zip writes into an entry may be deserialized. Any
						// other class raises InvalidClassException, which is an IOException. None
						// of the catch blocks below handle it, so it ends the whole import rather
						// than skipping just this entry.
						if ( !ZIP_ENTRY_CLASSES.contains( desc.getName() ) ) {
							throw new InvalidClassException( desc.getName(),
									"Unexpected class in document entry" );
						}
						return super.resolveClass( desc );
					}

				};
				Map map = (Map) oin.readObject();
				// Actions, cache, auto numbers and history are switched off while importing, so
				// that saving an imported document fires no side effects and gets no new numbers.
				// The finally block below restores each of them on every path that leaves this
				// iteration, also when the import of the document throws.
				boolean actionsActivated = datastore.actionsActivated();
				datastore.activateActions( false );
				boolean useCache = datastore.getUseCache();
				datastore.setUseCache( false );
				application.setAutoNumbersActive( false );
				datastore.setHistoryOn( false );
				try {
					Document document = null;
					try {
						// the access control must be turned off to find the document.
						link.setAccessControl( false );
						document = application.getDocument( link );

						// skip the document if it exists and overwriting is not desired.
						if ( document != null && overwrite == false ) {
							continue;
						}
					} catch ( DataNotFoundException ex ) {

						// document does not exist yet. (we don't mind the caller wanting to overwrite.
						// there's nothing to overwrite anyway.)
					}

					// if no document exists yet. create one.
					if ( document == null ) {
						// Missing documents are created from the template named by the entry's link.
						// The values are then set only for fields present in the stored map.
						document = Templates.getTemplate( application, datastore.getName(),
								link.getDocumentType() ).createQuietly( application, datastore );
					}

					// the document exists by now. so we can overwrite it.
					// but first turn off triggers on it.
					document.setNotifyOn( false );
					readValues( document, map );
					long t1 = System.currentTimeMillis();
					logger.fatal( counter + " (" + ( t1 - t0 ) + "ms) document=" + document );
					t0 = t1;
					counter++;
					document.save( true );
					document.setNotifyOn( true );
				} finally {
					datastore.setHistoryOn( true );
					application.setAutoNumbersActive( true );
					datastore.activateActions( actionsActivated );
					datastore.setUseCache( useCache );
				}
				// The counter starts at 1 and is incremented once per saved document, so profiling
				// runs after every 999th, 1999th, ... saved document. Skipped entries do not
				// count.
				if ( counter % 1000 == 0 ) {
					Server.getServer().profile( "" + counter );
				}
			} catch ( MalformedDocumentLinkException ex ) {

				// the ZIP entry does not describe a document link.
				logger.fatal( ex );
			} catch ( DatastoreException ex ) {
				logger.fatal( ex );
			} catch ( ClassNotFoundException ex ) {
				logger.fatal( ex );
			} catch ( AccessException ex ) {

				// should not occur, we turned access control off.
				logger.fatal( ex );
			} catch ( ApplicationException ex ) {
			    logger.fatal( ex );
            }
		}
		zin.close();

		// Clear the pool; existing references would not inherit the new values we've put in.
		DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
		// The pool is cleared after all entries have been saved, because pooled instances still
		// hold the values they had before the import.
		SimpleDocumentPool.getInstance( application, poolConfig ).clear();
	}

	/**
	 * Holds a single value used to store maps of values to serializable list of values.
	 */
	private static class SerializedValue implements Serializable {

		private static final long serialVersionUID = 1L;

		private String value;
		private byte type;

		public SerializedValue( Value value ) {
			this.type = value.getType();
			this.value = value.stringValue();
		}

		public SerializedValue( String value, byte type ) {
			this.value = value;
			this.type = type;
		}

		public Value toValue() {
			return new Value( value, type );
		}

		public String getValue() {
			return value;
		}

		public void setValue( String value ) {
			this.value = value;
		}

		public byte getType() {
			return type;
		}

		public void setType( byte type ) {
			this.type = type;
		}

	}

	/**
	 * Check whether a value can be added to a collection.
	 * 
	 * @param collection The collection into which to add the value. It can be null. but then the
	 *            field and the document parameters must be null as well, and you should pass
	 *            <code>true</code> for the quickCheckFlag.
	 * @param document The document holding the collection.
	 * @param fieldIndex The index of the collection field to check in the document.
	 * @param value The value to check for permission to be added to the collection.
	 * @param quickCheckMode Whether to skip some elaborate checks, e.g. for duplicates and circles.
	 * @param properties The field properties defining additional rules, for instance the allowed
	 *            file extensions.
	 * @return OK if the operation would succeed. Otherwise, the return codes indicates what's wrong
	 *         with the operation.
	 */
	public static CollectionReturnCode checkAdd( ValueList collection, Document document,
			int fieldIndex, Value value, boolean quickCheckMode, FieldProperties properties ) {

		// duplicate entry in collection.
		if ( ( !quickCheckMode ) && ( properties.getAllowDuplicates() == false )
				&& ( collection.contains( value ) ) ) {
			return CollectionReturnCode.DUPLICATE_ENTRY;
		}

		if ( properties.hasAllowedDocumentType() ) {

			// wrong type
			if ( value.getType() != Value.DOCUMENT_LINK ) {
				return CollectionReturnCode.WRONG_DOCUMENT_TYPE;
			}

			// wrong document type
			String allowed = properties.getAllowedDocumentType();
			DocumentLink link = value.documentLinkValue();
			String type = link.getType();
			// An allowed type with a dot names datastore and type, e.g. "Default.Task" requires
			// datastore "Default" and type "Task". Without a dot only the type is compared, and
			// any datastore is accepted.
			int index = allowed.indexOf( "." );
			if ( index > -1 ) {
				String datastore = link.getDatastore();
				if ( ( !allowed.substring( 0, index ).equals( datastore ) )
						|| ( !allowed.substring( index + 1 ).equals( type ) ) ) {
					return CollectionReturnCode.WRONG_DOCUMENT_TYPE;
				}
			} else {
				if ( !allowed.equals( type ) ) {
					return CollectionReturnCode.WRONG_DOCUMENT_TYPE;
				}
			}
		}

		// nested collection
		if ( value.getType() == Value.COLLECTION ) {
			return CollectionReturnCode.NESTED_COLLECTION;
		}

		// circular reference
		// this is the most expensive check. so we first start with the easy checks.
		if ( ( ( document != null ) && ( !quickCheckMode ) ) && ( ( properties.getAllowCircles() == false )
				&& ( collection.checkCircles( document, document.getName( fieldIndex ), value ) ) ) ) {
			return CollectionReturnCode.CIRCULAR_REFERENCE;
		}

		// file type check
		if ( properties.getPreferUrl() ) {

			// we want to check the file type.
			Set allowedExtensions = properties.getAllowedExtensions();
			// A null or empty extension set means any file type is allowed.
			if ( ( allowedExtensions != null ) && ( allowedExtensions.size() > 0 ) ) {

				// check the extension of the url against the allowed ones.
				boolean ok = false;
				// The extension is taken after the last dot of the value's string form, compared
				// without regard to case. For "report.PDF" the extension "pdf" matches an allowed
				// "Pdf". A value with no dot never passes when extensions are restricted.
				String url = "" + value;
				int extensionIndex = url.lastIndexOf( '.' );
				if ( extensionIndex != -1 ) {
					String newExtension = url.substring( extensionIndex + 1 ).toLowerCase();
					Iterator extensionIterator = allowedExtensions.iterator();
					while ( extensionIterator.hasNext() ) {
						String extension = (String) extensionIterator.next();
						if ( extension.toLowerCase().equals( newExtension ) ) {
							ok = true;
							break;
						}
					}
				}
				if ( !ok ) {
					return CollectionReturnCode.INVALID_FILETYPE;
				}
			}
		}

		return CollectionReturnCode.OK;

	}

	public static List<DocumentField> getFieldsInOrder( DocumentTemplate template,
			Translator translator ) {
		// One map holds either string keys or Integer keys, never both, since a TreeMap cannot
		// compare the two. Keys that compare equal keep only the last field put.
		SortedMap<Comparable, DocumentField> displayOrders = new TreeMap<Comparable, DocumentField>();
		if ( ( template.getProperty( "UseDisplayOrder" ) != null )
				&& ( template.getProperty( "UseDisplayOrder" ).booleanValue() ) ) {
			for ( int i = 0; i < template.size(); i++ ) {
				DocumentField field = template.getField( i );
				Value displayOrder = field.getProperty( "DisplayOrder" );

				// if it has a display order, use that for sorting
				if ( displayOrder != null ) {
					// Display orders are compared as strings, so "10" sorts before "9". A field
					// without a display order is sorted by its translated caption among these
					// keys.
					displayOrders.put( displayOrder.stringValue(), field );

					// otherwise use the translated caption
				} else {
					displayOrders.put( field.getCaption().toString( translator ), field );
				}
			}
		}

		// if the UseDisplayOrder property is not set to true, use index for sorting.
		else {
			for ( int i = 0; i < template.size(); i++ ) {
				Integer displayOrder = new Integer( i );
				displayOrders.put( displayOrder, template.getField( i ) );
			}
		}

		return new ArrayList<DocumentField>( displayOrders.values() );
	}

	/**
	 * Return references to all relevant document types. The document types are returned as a map. In
	 * each top level entry, there is a value holding a collection of attached documents of that
	 * type.
	 * 
	 * @param document The document for which to list all referred documents.
	 * @param useAccessRights Whether to check access rights when attached documents are queried.
	 * @param fullyLoad Whether the query shall load the full documents.
	 * @return The map describing the referred documents.
	 */
	public static Map getRI( Document document, boolean useAccessRights, boolean fullyLoad ) {
		return getReferredDocuments( document, useAccessRights, true, false, fullyLoad );
	}

	public static Map<String, ValueList> getXI( Document document, boolean useAccessRights,
			boolean fullyLoad ) {
		return getReferredDocuments( document, useAccessRights, false, true, fullyLoad );
	}

	public static Map<String, ValueList> getReferredDocuments( Document document,
			boolean useAccessRights, boolean loadRI, boolean loadXI, boolean fullyLoad ) {
		Application application = document.getApplication();
		SortedMap<String, ValueList> documentTypes = new TreeMap<String, ValueList>();
		// Each property whose name starts with RI_ or XI_ names a stored query. Its results are
		// grouped by document type, and the map is sorted by type name.
		for ( String propertyName : document.getProperties().keySet() ) {
			if ( ( ( loadRI ) && ( propertyName.startsWith( RI_PREFIX ) ) )
					|| ( ( loadXI ) && ( propertyName.startsWith( XI_PREFIX ) ) ) ) {
				String queryName = document.getProperty( propertyName ).stringValue();

				// the parameter in the RI/XI_ field defines the query to be performed in order to
				// find the referred-to objects
				Query query = application.getQueryManager().getQuery( document.getApplication().getClientId(),
						queryName );
				// The query is run with the document as its context, so query parameters can refer
				// to this document's values.
				query.setContext( document );
				query.setAccessControl( useAccessRights );
				if ( fullyLoad ) {
					query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				}

				// perform the query and inspect the results
				CollectionDocument documents = application.performQuery( query );
				for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
					Document currentDocument = documents.getDocument( i );

					// extract the document type and find a suitable base element
					String documentType = currentDocument.getType();
					ValueList documentsOfType = documentTypes.get( documentType );
					if ( documentsOfType == null ) {
						documentsOfType = new ValueList();
						documentTypes.put( documentType, documentsOfType );
					}

					// register the current document with its full type
					Value newValue = new Value( new DocumentLink( currentDocument ) );
					// A document returned by several RI/XI queries is listed only once within its
					// type.
					if ( !documentsOfType.contains( newValue ) ) {
						documentsOfType.add( newValue );
					}
				}
			}
		}

		return documentTypes;
	}

	public static String getIcon( Application application, DocumentLink documentLink ) {
		if ( documentLink != null ) {
			if ( documentLink.isValid() ) {
				return getIcon( application, documentLink.getDatastore(), documentLink.getType() );
			}
		}
		return null;
	}

	public static String getIcon( Application application, String datastore, String documentType ) {
		DocumentTemplate template = application.getTemplate( datastore, documentType );
		if ( template != null ) {
			return template.getIcon();
		}
		return null;
	}

	public static String getIcon( Document document ) {
		// Row documents carry their own icon and are not looked up through a template.
		if ( document instanceof RowDocument ) {

			// the row document carries its own icon.
			return ( (RowDocument) document ).getIcon();
		} else {
			DocumentTemplate template = document.getTemplate();
			if ( template != null ) {
				return template.getIcon();
			}
		}
		return null;
	}

	/**
	 * Inherit all properties from a master document to a slave document. Only the properties defined
	 * for fields and fields present in both the master and the slave are inherited. Inheritance
	 * happens from master to slave, first on document level and then on field level.
	 * 
	 * @param master The document holding the properties to inherit.
	 * @param slave The document to which to inherit.
	 * @return Whether or not any changes happended on this document.
	 */
	public static boolean inheritProperties( Document master, Document slave ) {
		boolean changes = false;
		Map masterProperties = master.getProperties();
		// A null property map is treated as empty, so every property on the other side counts as
		// added or removed.
		if ( masterProperties == null ) {
			masterProperties = Collections.emptyMap();
		}
		Map slaveProperties = slave.getProperties();
		if ( slaveProperties == null ) {
			slaveProperties = Collections.emptyMap();
		}
		Collection removeables = CollectionUtils.subtract( slaveProperties.keySet(),
				masterProperties.keySet() );
		Collection addables = CollectionUtils.subtract( masterProperties.keySet(),
				slaveProperties.keySet() );
		Collection compareables = CollectionUtils.intersection( masterProperties.keySet(),
				slaveProperties.keySet() );
		Iterator removeIterator = removeables.iterator();
		while ( removeIterator.hasNext() ) {
			slave.removeProperty( (String) removeIterator.next() );
			changes = true;
		}
		Iterator addIterator = addables.iterator();
		while ( addIterator.hasNext() ) {
			String name = (String) addIterator.next();
			slave.setProperty( name, master.getProperty( name ) );
			changes = true;
		}
		Iterator compareIterator = compareables.iterator();
		while ( compareIterator.hasNext() ) {
			String name = (String) compareIterator.next();
			Value masterValue = (Value) masterProperties.get( name );
			// masterValue is not null-checked. Properties present on both sides are copied only
			// when they differ, so an equal value does not count as a change.
			if ( !masterValue.equals( slaveProperties.get( name ) ) ) {
				slave.setProperty( name, masterValue );
				changes = true;
			}
		}
		// Field level runs over the slave's fields only. Master fields missing in the slave are
		// ignored, and a field missing in the master loses all its properties in the slave.
		for ( int f = 0; f < slave.size(); f++ ) {
			String fieldName = slave.getName( f );
			masterProperties = master.getProperties( fieldName );
			if ( masterProperties == null ) {
				masterProperties = Collections.emptyMap();
			}
			slaveProperties = slave.getProperties( f );
			if ( slaveProperties == null ) {
				slaveProperties = Collections.emptyMap();
			}
			removeables = CollectionUtils.subtract( slaveProperties.keySet(), masterProperties.keySet() );
			addables = CollectionUtils.subtract( masterProperties.keySet(), slaveProperties.keySet() );
			compareables = CollectionUtils.intersection( masterProperties.keySet(), slaveProperties.keySet() );
			Iterator fieldRemoveIterator = removeables.iterator();
			while ( fieldRemoveIterator.hasNext() ) {
				slave.removeProperty( f, (String) fieldRemoveIterator.next() );
				changes = true;
			}
			Iterator fieldAddIterator = addables.iterator();
			while ( fieldAddIterator.hasNext() ) {
				String name = (String) fieldAddIterator.next();
				slave.setProperty( f, name, master.getProperty( fieldName, name ) );
				changes = true;
			}
			Iterator fieldCompareIterator = compareables.iterator();
			while ( fieldCompareIterator.hasNext() ) {
				String name = (String) fieldCompareIterator.next();
				Value masterValue = (Value) masterProperties.get( name );
				if ( !masterValue.equals( slaveProperties.get( name ) ) ) {
					slave.setProperty( f, name, masterValue );
					changes = true;
				}
			}
		}
		return changes;
	}

	/**
	 * Format and localize a value for showing to a user in the GUI.
	 * 
	 * @param translator The translator providing locale and captions.
	 * @param value The value to format and localize.
	 * @param field The field description of the field holding the value. It is required to find the
	 *            caption category for automatic translation or to read property values like
	 *            precision or sub-type.
	 * @return A caption string.
	 */
	public static String formatAndLocalize( Translator translator, Value value, DocumentField field ) {
		if ( value == null ) {
			return "";
		}
		if ( ( value.isNull() ) || ( value.stringValue() == null ) ) {
			return "";
		}
		if ( value.getType() == Value.FLOAT ) {
			// Infinity and NaN cannot go through NumberFormat meaningfully, so their string form
			// is looked up as a "System" caption.
			if ( Double.isInfinite( value.doubleValue() ) ) {
				return translator.getCaption( "System", value.toString() );
			} else if ( Double.isNaN( value.doubleValue() ) ) {
				return translator.getCaption( "System", value.toString() );
			}

			String ret = null;
			NumberFormat userNumberFormat = NumberFormat.getNumberInstance( translator.getLocale() );

			// localized
			Value subType = field.getProperty( "SubType" );
			if ( ( subType != null ) && ( subType.stringValue().equals( "MONEY" ) ) ) {
				ret = translator.formatInDefaultCurrency( value.doubleValue(), userNumberFormat );
				return ret;
			} else if ( ( subType != null ) && ( subType.stringValue().equals( "DURATION" ) ) ) {

				// a duration value in days to be shown in a list view in a compact form.
				Value durationInList = field.getProperty( "DurationInList" );
				if ( durationInList != null ) {
					// A working day defaults to 8 hours unless the translator is an Application
					// that supplies the user's hours per day.
					double workingHoursDay = 8.0;
					if ( translator instanceof Application ) {
						workingHoursDay = ( (Application) translator ).getUserHoursPerDay();
					}
					Duration duration = new Duration( workingHoursDay, value.doubleValue() );
					// "HoursAndDays" selects format 3, "Days" format 2, and any other
					// DurationInList value format 1.
					if ( durationInList.stringValue().equals( "HoursAndDays" ) ) {
						ret = duration.format( Duration.DURATION_FORMAT_HOURS_AND_DAYS, userNumberFormat ).toString( translator );
						return ret;
					} else if ( durationInList.stringValue().equals( "Days" ) ) {
						ret = duration.format( Duration.DURATION_FORMAT_DAYS, userNumberFormat ).toString( translator );
						return ret;
					} else {
						ret = duration.format( Duration.DURATION_FORMAT_HOURS, userNumberFormat ).toString( translator );
						return ret;
					}
				} else {
					// Without DurationInList a duration is shown as a number with 2 decimals.
					ret = StringUtils.printPrecision( value.doubleValue(), 2, null, userNumberFormat );
					return ret;
				}
			}

			// respect segregated precision
			Value precision = field.getProperty( "Precision" );
			if ( precision != null ) {
				ret = StringUtils.printPrecision( value.doubleValue(), precision.intValue(), null,
						userNumberFormat );
				return ret;
			}

			// standard case
			ret = value.stringValue();
			if ( userNumberFormat != null ) {
				ret = userNumberFormat.format( value.doubleValue() );
			}
			return ret;
		} else {

			// by default, the fields are set to be translated automatically. however, there may be
			// exceptions:
			// - the user manually removed the property
			// - the field is a link field.
			// note that of course the user may remove automatic translation from a link field!
			Value autoTranslate = field.getProperty( "AutoTranslate" );
			// Link values are never run through caption translation, even when AutoTranslate is
			// on. They are shown by the link's caption.
			if ( ( ( autoTranslate != null ) && ( autoTranslate.booleanValue() == false ) )
					|| ( field.getType() == Value.DOCUMENT_LINK ) || ( value.getType() == Value.DOCUMENT_LINK ) ) {
				if ( ( value.getType() == Value.DOCUMENT_LINK ) && ( value.documentLinkValue() != null )
						&& ( translator != null ) ) {

					boolean showType = showDocumentTypes( field );
					return translator.getCaption( value.documentLinkValue(), showType );
				} else {
					return value.stringValue();
				}
			}

			// a multi value field is a collection, and for these values, the string value
			// semantics is like hidden content. so we have to parse it manually and do the translation for
			// each entry
			else if ( value.getType() == Value.COLLECTION ) {
				List<String> result = new ArrayList<String>();
				ValueList collection = value.collectionValue();
				for ( int i = 0; i < collection.size(); i++ ) {
					// Each collection entry is formatted on its own with the same field settings.
					// The results are joined with ", ".
					result.add( formatAndLocalize( translator, collection.get( i ), field ) );
				}
				return CollectionUtils.toString( result, ", " );
			} else {
				if ( translator != null ) {
					return translator.getCaption( field.getCaptionsCategory(), value.stringValue() );
				} else {
					return value.stringValue();
				}
			}
		}
	}

	/**
	 * Format and localize a value for showing to a user in the GUI.
	 * 
	 * @param language The language into which to translate.
	 * @param value The value to format and localize.
	 * @param field The field description of the field holding the value. It is required to find the
	 *            caption category for automatic translation or to read property values like
	 *            precision or sub-type.
	 * @return A caption string.
	 */
	public static String formatAndLocalize( String language, Value value, DocumentField field ) {
		if ( value == null ) {
			return "";
		}
		if ( ( value.isNull() ) || ( value.stringValue() == null ) ) {
			return "";
		}
		if ( value.getType() == Value.FLOAT ) {
			// localized
			Value subType = field.getProperty( "SubType" );
			if ( ( subType != null ) && ( subType.stringValue().equals( "MONEY" ) ) ) {
				// In the language variant, money and durations are plain numbers with 2 decimals,
				// with no currency or duration format.
				return StringUtils.printPrecision( value.doubleValue(), 2 );
			} else if ( ( subType != null ) && ( subType.stringValue().equals( "DURATION" ) ) ) {
				return StringUtils.printPrecision( value.doubleValue(), 2 );
			}

			// respect segregated precision
			Value precision = field.getProperty( "Precision" );
			if ( precision != null ) {
				return StringUtils.printPrecision( value.doubleValue(), precision.intValue() );
			}

			// standard case
			return value.stringValue();
		} else {

			// by default, the fields are set to be translated automatically. however, there may be exceptions:
			// - the user manually removed the property 
			// - the field is a link field.
			// note that of course the user may remove automatic translation from a link field!
			Value autoTranslate = field.getProperty( "AutoTranslate" );
			if ( ( ( autoTranslate != null ) && ( autoTranslate.booleanValue() == false ) )
					|| ( field.getType() == Value.DOCUMENT_LINK ) || ( value.getType() == Value.DOCUMENT_LINK ) ) {
				if ( ( value.getType() == Value.DOCUMENT_LINK ) && ( value.documentLinkValue() != null )
						&& ( language != null ) ) {

					boolean showType = showDocumentTypes( field );
					return value.documentLinkValue().toString( language, showType );
				} else {
					return value.stringValue();
				}
			} else if ( value.getType() == Value.COLLECTION ) {
				List<String> result = new ArrayList<String>();
				ValueList collection = value.collectionValue();
				for ( int i = 0; i < collection.size(); i++ ) {
					result.add( formatAndLocalize( language, collection.get( i ), field ) );

					// a multi value field is a collection, and for these values, the string value
					// semantics is like hidden
					// content. 
					// so we have to parse it manually and do the translation for
					// each entry
				}
				return CollectionUtils.toString( result, ", " );
			} else {
				if ( language != null ) {
					return Captions.getInstance().get( field.getCaptionsCategory(), value.stringValue(), language );
				} else {
					return value.stringValue();
				}
			}
		}
	}

	/**
	 * Reverse-translate a value, back to the internal value notation.
	 * 
	 * @param localizedValue The translated value.
	 * @param field The field, inside which category the value is placed and above which metadata
	 *            this value might be backtranslated.
	 * @param application The application used for the back translation.
	 * @return The original value. The method does its best to recover the original value. In worst
	 *         case however, when it cannot do more, it returns the original parameter.
	 */
	public static String delocalizeValue( String localizedValue, DocumentField field, Application application ) {
		if ( localizedValue == null ) {
			return "";
		}
		// The checks below mirror formatAndLocalize: fields with AutoTranslate off and link fields
		// were never translated, so their text is returned unchanged.
		if ( // if automatic translation is turned off for this field
				( field.getProperty( "AutoTranslate" ) != null )
						&& ( field.getProperty( "AutoTranslate" ).booleanValue() == false ) ) {
			return localizedValue; // retain the original value
		}

		// links are retained as well.
		if ( field.getType() == Value.DOCUMENT_LINK ) {
			return localizedValue;
		}

		// in the regular case, we are translating a backtranslation, i.e. a reverse operation
		// to the forward translation that created the parameter value.
		String result = application.getCaptionBack( field.getCaptionsCategory(), localizedValue );
		// A null result means there is no reverse caption, and the text is kept as entered.
		if ( result != null ) {
			return result;
		} else {
			return localizedValue; // retain old value.
		}
	}

	/**
	 * Creates a difference description between two directories with data XML files organized as an
	 * exported BSM Document hierarchy
	 * 
	 * @param dirFile1 is one exported BSM document hierarchy root directory that has matching
	 *            subdirectories to dirFile2.
	 * @param dirFile2 is the other exported BSM document hierarchy root that has matching
	 *            subdirectories to dirFile1.
	 * @param out is the character writer where the differences are to be written to.
	 * @param diffStorage is an optional parameter. if it is non-null, then the differences are
	 *            stored in that directory in subdirectories in parallel to the directory structure
	 *            of the differenced directory structure.
	 * @throws IOException if IO problems occur.
	 * @throws ParserConfigurationException on xml structure problems.
	 * @throws SAXException on xml structure problems.
	 */
	public static void dirDiff( File dirFile1, File dirFile2, PrintWriter out, File diffStorage )
			throws IOException, SAXException, ParserConfigurationException {

		DirDiff dirDiff = new DirDiff( dirFile1, dirFile2 );
		if ( dirDiff.getLeftOnly().size() > 0 ) {
			out.println( dirDiff.getLeftOnly().size() + " only in " + dirFile1.getAbsolutePath() + ":\n"
					+ CollectionUtils.toString( dirDiff.getLeftOnly(), "\n" ) + "\n" );
		}
		if ( dirDiff.getRightOnly().size() > 0 ) {
			out.println( dirDiff.getRightOnly().size() + " only in " + dirFile2.getAbsolutePath() + ":\n"
					+ CollectionUtils.toString( dirDiff.getRightOnly(), "\n" ) + "\n" );
		}

		int docDiffs = 0;

		// DIFF OF DOCUMENTS
		for ( Iterator bothIterator = dirDiff.getBoth().iterator(); bothIterator.hasNext(); ) {
			String name = (String) bothIterator.next();
			File file1 = new File( dirFile1, name );
			File file2 = new File( dirFile2, name );

			// recursive DIFF OF DIRECTORIES
			if ( file1.isDirectory() && file2.isDirectory() ) {
				// When storing diffs, the storage directory tree mirrors the compared tree, one
				// subdirectory per level.
				dirDiff( file1, file2, out, diffStorage == null ? null : new File( diffStorage, file1.getName() ) );
				continue;
			}
			System.out.println( "Read " + file1.getAbsolutePath() );
			Document document1 = XmlReader.read( file1, "0" );
			System.out.println( "Read " + file2.getAbsolutePath() );
			Document document2 = XmlReader.read( file2, "0" );
			DocumentDiff docDiff = new DocumentDiff( document1, document2 );
			// docDiffs sums the differences of this directory only. Subdirectories print their own
			// summaries.
			docDiffs += docDiff.getDiffCount();
			// Only documents that differ are printed and stored. The stored diff file has the same
			// name as the compared file, so patchXmlDir can pair them by name.
			if ( docDiff.getDiffType() != DiffType.EQUAL ) {
				out.println( "\nDifference in " + name );
				out.println( docDiff.describe( "\t" ) );
				if ( diffStorage != null ) {
					diffStorage.mkdirs();

					// store the difference as a document.
					Document diffDefinition = docDiff.store();
					XmlWriter xml = new XmlWriter( diffDefinition );
					xml.write( new File( diffStorage, file1.getName() ), true );
				}
			}

		}
		out.println( "" );
		out.println( "Summary:" );
		out.println( "  Left only documents : " + dirDiff.getLeftOnly().size() );
		out.println( "  Right only documents: " + dirDiff.getRightOnly().size() );
		out.println( "  " + docDiffs + " changes in " + dirDiff.getBoth().size() + " documents" );
	}

	/**
	 * Patches an exported BSM document diff directory into a source directory holding the origin
	 * XML files.
	 * 
	 * @param patchDirFile is the directory to be patched.
	 * @param diffDirFile is the patch directory to be applied to the first parameter (it should have
	 *            the same entries and the same directory structure as the differenced directory
	 *            had.)
	 * @param recursive whether or not to also patch the matching subdirectories.
	 * @throws IOException if IO failures occur.
	 * @throws SAXException on xml corruption
	 * @throws ParserConfigurationException on xml corruption
	 */
	public static void patchXml( File patchDirFile, File diffDirFile, boolean recursive )
			throws IOException, SAXException, ParserConfigurationException {
		patchXmlDir( patchDirFile, diffDirFile );
		if ( recursive ) {

			// recursive mode. match the subdirectories individually.
			File[] files = diffDirFile.listFiles();
			File subPatchDir;
			File subDiffDir;
			// A null listFiles result, for instance when the path is not a directory, simply ends
			// the loop.
			for ( int f = 0; ( files != null ) && ( f < files.length ); f++ ) {
				subDiffDir = files[f];
				if ( subDiffDir.isDirectory() ) {
					subPatchDir = new File( patchDirFile, subDiffDir.getName() );
					if ( subPatchDir.exists() && subPatchDir.isDirectory() ) {
						patchXml( subPatchDir, subDiffDir, recursive );
					}
				}
			}
		}
	}

	public static void patchXmlDir( File patchDirFile, File diffDirFile )
			throws IOException, SAXException, ParserConfigurationException {
		File[] diffFiles = diffDirFile.listFiles();
		File diffFile;
		File patchFile;
		for ( int f = 0; ( diffFiles != null ) && ( f < diffFiles.length ); f++ ) {
			diffFile = diffFiles[f];
			patchFile = new File( patchDirFile, diffFile.getName() );
			// A diff file is applied only when a regular file of the same name exists in the
			// directory to patch. Unmatched diff files are ignored.
			if ( ( diffFile.isFile() ) && ( patchFile.isFile() ) ) {

				if ( patchFile.exists() ) {

					patchXmlDoc( patchFile, diffFile );

				}
			}
		}
	}

	public static void patchXmlDoc( File patchFile, File diffFile )
			throws IOException, SAXException, ParserConfigurationException {
		// read the difference from the stored difference file.
		DocumentDiff documentDiff = new DocumentDiff( XmlReader.read( diffFile, "0" ) );

		// load the document from the original xml file and apply the difference.
		Document document = XmlReader.read( patchFile, "0" );
		documentDiff.patch( document );

		// re-write the patched document into the original XML file
		XmlWriter xml = new XmlWriter( document );
		// The patched document overwrites the original XML file in place.
		xml.write( patchFile, true );
	}

	public static boolean containsFreetext( DataItem item, String freetext, boolean caseSensitive ) {
		return containsFreetext( item, freetext, caseSensitive, false, false, null );
	}

	/**
	 * Check whether any field of an item matches the search string in a freetext search. Both the
	 * original value and the localized value of a field are searched.
	 * 
	 * @param freetext The freetext to search for.
	 * @param caseSensitive Whether to use case sensitive mode.
	 * @param localizedOnly Whether to search only in the localized form of the field's text.
	 * @param forceDisplayedFieldsOnly Whether the search shall be restricted to fields which are
	 *            also displayed on a list. Fields that are in the search result are considered to
	 *            be displayed, too.
	 * @param displayedFields A list of fields that are displayed on the list.
	 */
	public static boolean containsFreetext( DataItem item, String freetext, boolean caseSensitive,
			boolean localizedOnly, boolean forceDisplayedFieldsOnly, List<String> displayedFields ) {
		if ( !caseSensitive ) {
			// The search text is lowercased once here, and the per-field check compares it with a
			// lowercased localized value. Callers of the per-field overloads must pass lowercase
			// text when not case sensitive.
			freetext = freetext.toLowerCase();
		}
		for ( Iterator<String> nameIterator = item.getNames(); nameIterator.hasNext(); ) {

			// only fields present on the view are to be searched for the freetext.
			String name = nameIterator.next();
			// Restricting to displayed fields can be forced by the caller or requested by the item
			// itself. A field counts as displayed if it is listed or is in the search result.
			if ( forceDisplayedFieldsOnly || item.searchDisplayedFieldsOnly() ) {
				boolean isDisplayed = ( ( displayedFields != null ) && ( displayedFields.contains( name ) ) )
						|| item.isInSearchResult( name );
				if ( !isDisplayed ) {
					continue;
				}
			}

			// non-null searchable fields may contain the freetext in the original value or the
			// localized value.
			Value value = item.get( name );
			if ( ( value.isNull() == false ) && ( item.isFreetextSearchable( name ) ) ) {
				if ( containsFreetext( item, name, freetext, caseSensitive, localizedOnly ) ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check whether an individual field in a document matches the specified freetext.
	 * 
	 * @param fieldName The name of the only field to consider.
	 * @param freetext The string to search for.
	 * @return Whether the specified fieldName contained the freetext match.
	 */
	public static boolean containsFreetext( DataItem item, String fieldName, String freetext,
			boolean caseSensitive ) {
		return containsFreetext( item, fieldName, freetext, caseSensitive, false );
	}

	public static boolean containsFreetext( DataItem item, String fieldName, String freetext,
			boolean caseSensitive, boolean localizedOnly ) {

		// search the original value
		Value value = item.get( fieldName );
		// In localized only mode the raw value is skipped, and only the localized text is
		// searched.
		if ( ( !localizedOnly ) && ( value.containsFreetext( freetext, caseSensitive ) ) ) {
			return true;
		}

		// search the localized value
		String textValue = item.getLocalizedValue( fieldName );
		if ( caseSensitive ) {
			if ( textValue.indexOf( freetext ) != -1 ) {
				return true;
			}
		} else {
			if ( textValue.toLowerCase().indexOf( freetext ) != -1 ) {
				return true;
			}
		}
		return false;
	}

	public static String getStateField( Document document ) {
		DocumentTemplate template = document.getTemplate();
		if ( template == null ) {
			Value stateFieldProperty = document.getProperty( "StateField" ); // a
																			// technical
																			// property
			return ( stateFieldProperty == null ) ? null : stateFieldProperty.stringValue(); // a
																								// missing
																								// property
																								// leads
																								// to
																								// a
																								// missing
																								// field
		} else {
			return getStateField( template );
		}
	}

	public static String getStateField( DocumentTemplate template ) {
		Value stateFieldProperty = template.getProperty( "StateField" ); // a technical
																			// property
		return ( stateFieldProperty == null ) ? null : stateFieldProperty.stringValue(); // a missing
																							// property
																							// leads to a
																							// missing
																							// field
	}

	/**
	 * A helper method for building templates. Copy over all field properties to a given field name.
	 * 
	 * @param document The document into which to inherit field properties.
	 * @param name The name of the field into which to inherit these property values.
	 * @param field Holds the value.
	 */
	public static void setPropertiesFrom( Document document, String name, DocumentField field ) {
		for ( Iterator entryIterator = field.getPropertiesMap().entrySet().iterator(); entryIterator
				.hasNext(); ) {
			Map.Entry entry = (Map.Entry) entryIterator.next();
			document.setProperty( name, (String) entry.getKey(), (Value) entry.getValue() );
		}
	}

	/**
	 * Find which fields inherit from this field on change.
	 * 
	 * @param document The document to search in.
	 * @param field The field whose name will be searched in the InheritOnChange properties.
	 * @return A map whose keys are the inheriting field names and whose values are the remaining
	 *         paths after the field name, or null if no field inherits from the field.
	 */
	public static Map<String, String> findInheritedFields( Document document, String field ) {
		Map<String, String> inheritedFields = null;
		for ( int i = 0; i < document.size(); i++ ) {
			Value inheritOnChange = document.getProperty( i, "InheritOnChange" );
			if ( inheritOnChange != null ) {
				String path = inheritOnChange.stringValue();
				// Only InheritOnChange paths that start with the field name and a dot match. For
				// field "Customer", the path "Customer.Name" maps the inheriting field to "Name".
				// A path equal to "Customer" alone does not match.
				if ( path.startsWith( field + '.' ) ) {
					if ( inheritedFields == null ) {
						inheritedFields = new HashMap<String, String>();
					}
					inheritedFields.put( document.getName( i ), StringUtils.after( path, field + '.' ) );
				}
			}
		}
		return inheritedFields;
	}

	/**
	 * Calculate the maximum length for a document field. The length is calulated from the size
	 * property and the MaxLength property; each is checked if present. If both properties are
	 * absent, the method returns the default value of 255. For non-string fields, 0 is returned.
	 */
	public static int calculateMaxLength( Document document, String fieldName ) {
		DocumentField field = document.getField( fieldName );
		// Only type 0 fields have a length limit; all others report 0.
		if ( field.getType() != Value.STRING ) {
			return 0;
		}
		int maxLength = 255;
		Integer size = field.getSize();
		if ( size != null ) {
			maxLength = size.intValue();
		}
		Value maxLengthProperty = field.getProperty( "MaxLength" );
		if ( maxLengthProperty != null ) {
			// Both limits apply and the smaller wins, e.g. size 100 with MaxLength 50 gives 50.
			// Without either the limit is 255.
			maxLength = Math.min( maxLength, maxLengthProperty.intValue() );
		}
		return maxLength;
	}

	/**
	 * Zip all documents for selected datastores and store the ZIP file in a file.
	 * 
	 * @param datastoreNames The datastores from which the documents are exported (and zipped!)
	 * @param file The file into which to store the zipped documents.
	 * @param application The application configured to be used to access all documents.
	 */
	public void zipAll( List<String> datastoreNames, File file, Application application )
			throws Exception {
		ZipOutputStream zout = new ZipOutputStream( new FileOutputStream( file ) );
		try {
			for ( int di = 0; di < datastoreNames.size(); di++ ) {
				String datastoreName = datastoreNames.get( di );

				// collect the links first, then load and zip each document.
				List links = new ArrayList();
				Query query = new Query();
				// Access control is off and all clients are included, so every document in the
				// datastore is exported.
				query.setAccessControl( false );
				query.setClientAccess( AllClients.ALL_CLIENTS );
				query.setDatastore( datastoreName );
				CollectionDocument documents = application.perform( query );

				for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
					Document document = documents.getDocument( i );
					DocumentLink link = new DocumentLink( document );

					// keep only the reference, not the document itself.
					link.setDocument( null );
					links.add( link );
				}

				for ( int i = 0; i < links.size(); i++ ) {
					DocumentLink link = (DocumentLink) links.get( i );
					Document document = application.load( link );
					zip( document, zout );
				}
			}
		} finally {
			zout.close();
		}
	}

	/**
	 * Conditionally add a field change to the event log for the document if this makes sense.
	 * 
	 * @param document The document to consider.
	 * @param fieldName The field which may have changed and thus may be added to the event log.
	 */
	public static void addFieldChangeToEventLog( Document document, String fieldName ) {
		// Only fields with a value on documents that are already stored are logged, since the old
		// value is read by reloading a copy from the datastore.
		if ( ( document.hasValue( fieldName ) ) && ( document.getChangeState().isPersistent() ) ) {
			Application application = document.getApplication();
			EventLog eventLog = application.getComponentOfType( EventLog.class );
			User user = application.getUser();
			String type = null;
			String name = document.getCaption( fieldName );
			Document oldDocument = new Document( document, true, false );
			// Notifications are turned off on the copy so that reloading it fires no triggers. If
			// reloading fails, the copy's current values are used as the old content.
			oldDocument.setNotifyOn( false ); // skip triggers here
			try {
				oldDocument.reload();
			} catch ( DatastoreException ex ) {
				application.log( ex );
			}
			String oldContent = oldDocument.getLocalizedValue( fieldName );
			String newContent = document.getLocalizedValue( fieldName );
			// Type 3 values are translated through the "Value.Boolean" captions so that the log
			// shows readable words.
			if ( document.getField( fieldName ).getType() == Value.BOOLEAN ) {
				oldContent = application.getCaption( "Value.Boolean", oldContent );
				newContent = application.getCaption( "Value.Boolean", newContent );
			}
			String description = oldContent + " -> " + newContent;
			String description2 = null;
			String description3 = null;
			eventLog.log( user, user.getDescription(), type, name, description, description2, description3,
					new DocumentLink( document ), document.getAccessRights() );
		}
	}

	public static DocumentTemplate findTargetTemplate( TemplateResolver templateResolver, DocumentField field,
			String datastoreName ) {
		DocumentTemplate targetTemplate = null;
		String allowedDocumentType = field.getAllowedDocumentType();

		// Default datastore when none is given
		if ( datastoreName == null ) {
			// Without a datastore name, "Default" is used. A dotted allowed type such as
			// "Default.Task" overrides it with its own datastore.
			datastoreName = "Default";
		}

		if ( allowedDocumentType != null ) {
			if ( allowedDocumentType.indexOf( '.' ) != -1 ) {
				datastoreName = StringUtils.beforeFirst( allowedDocumentType, '.' );
				allowedDocumentType = StringUtils.afterFirst( allowedDocumentType, '.' );
				targetTemplate = templateResolver.getTemplate( datastoreName, allowedDocumentType );
			} else {
				targetTemplate = templateResolver.getTemplate( datastoreName, allowedDocumentType );
			}

		}

		return targetTemplate;
	}

	/**
	 * Find a suitable new document creator. If the field has an allowed document type, this is a
	 * DocumentBasedNewDocumentCreator.
	 * 
	 * @param document The reference document, relative to which the link information (database,
	 *            document type) have to be extracted.
	 * @param index The field of the document in whose context to do the search.
	 * @param createBacklink Whether to create a backlink from the target to the setting document.
	 * @return The newDocumentCreator, or null if the field has no allowed document type.
	 */
	public static NewDocumentCreator getNewDocumentCreator( Document document, int index, boolean createBacklink ) {
		NewDocumentCreator newDocumentCreator = null;
		String allowedDocumentType = new DocumentBasedField( document, index ).getAllowedDocumentType();
		if ( allowedDocumentType != null ) {
			newDocumentCreator = new DocumentBasedNewDocumentCreator( document, index, createBacklink );
		}
		return newDocumentCreator;
	}

	public static boolean showDocumentTypes( Document document, int index ) {
		return showDocumentTypes( new DocumentBasedField( document, index ) );
	}

	public static boolean showDocumentTypes( DocumentField field ) {
		Value showDocumentType = field.getProperty( "ShowDocumentTypes" );
		if ( showDocumentType != null ) {
			return showDocumentType.booleanValue();
		} else {
			Value allowedDocumentType = field.getProperty( "AllowedDocumentType" );
			// Without an explicit setting, document types are shown only when the field allows any
			// type. A fixed allowed type makes the type redundant in the display.
			return ( allowedDocumentType == null );
		}
	}

	public static ConditionalRowActions getConditionalRowActions( ValueList list, Application application ) {

		Set<DocumentType> documentTypes = CollectionDocument.getDocumentTypes( list );
		// Row actions are only chosen for lists holding exactly one document type. The first
		// entry's document decides the actions for the whole list.
		if ( documentTypes.size() == 1 ) {

			if ( list.size() > 0 ) {
				DocumentLink link = list.get( 0 ).documentLinkValue();
				if ( link != null ) {

					// If we want to select the matching ConditionalRowActions, we have to pick one
					// entry, and it must be a non-null entry.
					Document rowDocument = link.checkDocument();
					if ( rowDocument == null ) {
						try {
							// If the document cannot be loaded, the failure is ignored and no row
							// actions are returned.
							rowDocument = application.getDocument( link );
						} catch ( BsmException ex ) {

						}
					}
					if ( rowDocument != null ) {
						return getConditionalRowActions( rowDocument );
					}
				}
			}
		}
		return null;
	}

	public static ConditionalRowActions getConditionalRowActions( Document document ) {
		Value conditionalRowActionsProperty = document.getProperty( "ConditionalRowActions" );
		if ( J.notNull( conditionalRowActionsProperty ) ) {
			try {
				Class<? extends ConditionalRowActions> c = (Class<? extends ConditionalRowActions>) Class
						.forName( conditionalRowActionsProperty.stringValue() );
				// The property names a class, which is instantiated with its no-argument
				// constructor. Any failure is logged and gives null.
				return c.newInstance();
			} catch ( Exception ex ) {
				BsmLogger.log( ex );
			}
		}
		return null;
	}

	/**
	 * Create a list of document links based on the allowed document type and the target datastore
	 * of a document's related field.
	 * 
	 * @param document The document containing a multi-valued list of links to refer to documents.
	 * @param fieldName The name of a field of type collection, with allowed document type data.
	 * @param ids The IDs to be turned into links.
	 * @return The document links created.
	 */
	public static ValueList createLinks( Document document, String fieldName, Collection<Long> ids ) {

		// depending on the target, prepare the links
		DocumentField field = document.getField( fieldName );
		String targetType = field.getTargetDocumentType();
		// A link needs a target type. The datastore falls back to the document's own datastore
		// when the field names none.
		if ( targetType == null ) {
			throw new RuntimeException( "Cannot create links when no allowed document type is defined" );
		}
		String targetDatastore = field.getTargetDatastore();
		if ( targetDatastore == null ) {
			targetDatastore = document.getDatastoreName();
		}
		ValueList links = new ValueList();
		for ( Long id : ids ) {
			links.add( new DocumentLink( targetDatastore, targetType, id.longValue() ) );
		}
		return links;
	}

	public static void assignSeparateApplicationsForClients( Application application,
			CollectionDocument result, MultiClientAuthentication multiClientAuthentication ) {

		// Documents of clients other than the default client get the application of their client.
		String defaultClient = application.getClientId();
		for ( Document document : result ) {
			String clientId = document.getClientId();
			// Documents of the default client keep their application. The others get their
			// client's application with access control turned off.
			if ( !J.equal( defaultClient, clientId ) ) {
				Application clientApplication = multiClientAuthentication.getApplication( clientId );
				clientApplication.setAccessControl( false );
				document.setApplication( clientApplication );
			}
		}
	}

	/**
	 * Return a list of descriptive names.
	 * 
	 * @param document The document to read field mark information from
	 * @param useStateField Whether to consider the state field detection.
	 * @return The list of descriptive field names.
	 */
	public static List<String> getDescriptiveNames( Document document, boolean useStateField ) {

		String stateField = null;
		if ( useStateField ) {
			Value stateFieldProperty = document.getProperty( "StateField" );
			if ( stateFieldProperty != null ) {
				stateField = stateFieldProperty.stringValue();
			}
		}

		SortedMap<Comparable<?>, String> sorted = new TreeMap<Comparable<?>, String>();
		for ( DocumentField field : document.getFields() ) {
			Value property = field.getProperty( FieldProperty.Descriptive );

			boolean isStateField = J.equal( stateField, field.getName() );
			// Key fields without a Descriptive property, and the state field with none or 0, are
			// treated as descriptive with rank 1.
			if ( ( field.isKey() && J.isNull( property ) )
					|| ( isStateField && ( J.isNull( property ) || ( property.intValue() == 0 ) ) ) ) {

				// Key fields are to be treated as descriptive if they have no descriptive
				// property.
				//
				// State fields are to be treated as descriptive if they have no descriptive
				// property or one set to 0.
				property = new Value( "1" );
			}

			if ( J.notNull( property ) && ( property.intValue() > 0 ) ) {
				// Fields are sorted by descriptive rank, with ties kept in field order. For
				// example, ranks 2, 1, 1 on fields A, B, C give B, C, A. Ranks 0 or below are left
				// out.
				Comparable<?> key = new SimpleCompoundComparable( property.intValue(), sorted.size() ); // the
																										// insertion
																										// order
																										// breaks
																										// ties
				sorted.put( key, field.getName() );
			}
		}

		return new ArrayList<String>( sorted.values() );
	}

	/**
	 * Box an object into a Value instance according to the type and allowed document type of a
	 * field.
	 * 
	 * @param field The document field whose settings define the type of the value.
	 * @param object The object to box.
	 */
	public static Value boxValue( DocumentField field, Object object ) {
		byte type = field.getType();
		String allowedDatastore = "Default";
		String allowedDocumentType = field.getAllowedDocumentType();
		// A dotted allowed type is split into datastore and type, e.g. "Default.Task". Otherwise
		// the datastore stays "Default".
		if ( ( allowedDocumentType != null ) && ( allowedDocumentType.indexOf( '.' ) != -1 ) ) {
			allowedDatastore = J.beforeFirst( allowedDocumentType, "." );
			allowedDocumentType = J.afterFirst( allowedDocumentType, "." );
		}
		byte collectionEntryType = field.getDefaultType(); // for collections
		return Value.boxValue( object, type, allowedDatastore, allowedDocumentType, collectionEntryType );
	}

}
