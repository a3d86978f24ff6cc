/*
 * Keeps an ordered list of document links in the Entries field of a Document typed "Collection",
 * next to a generated id in Name and the given name in Description. Adding wraps each document in
 * a DocumentLink stored as a Value. Reading turns each entry back into a link, and then into the
 * document cached in that link, or into a document loaded through the application by the
 * three-argument getDocument. getCollection caches the Entries list, and both change overrides
 * drop that cache when Entries changes. The iterators in this package walk the entries by index
 * through getDocumentCount, get and getDocumentLink.
 */
package com.cyteto.v20.document;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SearchConfig;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class CollectionDocument extends Document implements Iterable<Document> {

	private static final long serialVersionUID = 1L;
	
	public static final String NAME_FIELD = "Name";
	public static final String DESCRIPTION_FIELD = "Description";
	public static final String ENTRIES_FIELD = "Entries";
	
	/**
	 * Shared by every instance. Its ids go into the Name field at construction, while the name
	 * argument goes into Description.
	 */
	private static SimpleFastIdGenerator simpleIds = new SimpleFastIdGenerator();
	
	/**
	 * Cache of the Entries list. It stays null until getCollection reads it, and it is reset to
	 * null whenever Entries is marked changed.
	 */
	private ValueList collection;
	/**
	 * When true, every link added through addDocument or addDocumentLink is stored as a
	 * soft-reference link.
	 */
	private boolean softReferences;
	private SearchConfig searchConfig;
	
	
	public CollectionDocument( Application application ) {

		// Without a name, the current date-time string becomes the description.
		this( application, new DateTime().getDateTimeString(), false );		
	}
	
	public CollectionDocument( Application application, boolean softReferences ) {
		
		this( application, new DateTime().getDateTimeString(), softReferences );
	}
	
	public CollectionDocument( Application application, String name ) {
		
		this( application, name, null );		
	}
	
	public CollectionDocument( Application application, String name, boolean softReferences ) {
		
		this( application, name, null, softReferences );		
	}
		
	public CollectionDocument( Application application, String name, ValueList collection ) {
		
		this( application, name, collection, false );		
	}

	public CollectionDocument( Application application, String name, ValueList collection, boolean softReferences ) {
		
		super( application );		
		this.softReferences = softReferences;

		setType( "Collection" );
		addValue( NAME_FIELD, new Value( simpleIds.newId() ), true );
		addValue( DESCRIPTION_FIELD, new Value( name ), false );
		// A null list is replaced by a fresh empty ValueList, so Entries is always present after
		// this constructor.
		if ( collection != null ) {
			addValue( ENTRIES_FIELD, new Value( collection ), false );
		} else {
			addValue( ENTRIES_FIELD, new Value( new ValueList() ), false );			
		}
		
	}
	
	public CollectionDocument( Document original ) {
		
		// Keeps the fields of the wrapped document and fills in only a missing Name ("undefined")
		// or Entries (an empty list bound to this document).
		super( original );
		
		setType( "Collection" );				
		if ( !hasValue( NAME_FIELD ) ) {
			addValue( NAME_FIELD, new Value( "undefined" ), true );
		}		
		if ( !hasValue( ENTRIES_FIELD ) ) {
			addValue( ENTRIES_FIELD, new Value( new ValueList( this ) ), false );
		}		
		
		// The default view is set only when none exists, so a view already stored is kept.
		if ( getProperty( "DefaultView" ) == null ) {
			setProperty( "DefaultView", Value.create( "rav:com.cyteto.v20.gui.SearchResultView" ) );
		}
		
	}
		
	public void sort( Comparator<Value> comparator ) {

		getCollection().sort( comparator );		
	}
	
	public void sort() {

		getCollection().sort();
	}
	
	public void addDocument( Document document, byte duplicateMode ) {

		// The link follows this collection's softReferences setting, and duplicateMode is passed
		// unchanged to ValueList.add.
		DocumentLink documentLink = new DocumentLink( softReferences, document );
		addDocumentLink( documentLink, duplicateMode );
	}
	
	public void addDocument( Document document ) {
		
		addDocument( document, ValueList.ADD_DUPLICATE );
	}

	public void addDocumentLink( DocumentLink documentLink, byte duplicateMode ) {

		// A hard link is rewrapped as soft when this collection uses soft references. A soft link
		// added to a hard-reference collection is kept as it is.
		if ( softReferences && !documentLink.getSoftReference() ) {
			documentLink = new DocumentLink( true, documentLink );
		}
		getCollection().add( new Value( documentLink ), duplicateMode );
	}
	
	public void addDocumentLink( DocumentLink documentLink ) {
		
		addDocumentLink( documentLink, ValueList.ADD_DUPLICATE );
	}

	public int getDocumentCount() {

		return getCollection().size();
	}
		
	public Document getDocument( int index ) { 
		
		DocumentLink documentLink = getDocumentLink( index );
		if ( documentLink != null ) {						
			// No application load happens here, so an entry whose document is not cached in its
			// link yields null.
			return documentLink.checkDocument();
		}
		return null;
	}
	
	public DocumentLink getDocumentLink( int index ) {
		
		// An entry can be null, a string, or a link value, and each case is handled separately
		// below.
		Value value = getCollection().get( index );  
		if ( value.isNull() ) {
			return null;
		} else if ( value.getType() == Value.STRING ) {		
			// could be an old style url, check it
			try {
				// A string that does not parse as a link falls through to the final return null
				// instead of throwing.
				return new DocumentLink( value.stringValue() );				
			} catch ( MalformedDocumentLinkException ex ) {
				
			}
		} else {
			return value.documentLinkValue();
		}
		
		return null;
	}
	
	public void clear() {
		
		getCollection().clear();
	}
	
	public void removeDocument( int index ) {
		
		getCollection().remove( index );
	}
	
	public void removeDocument( Document document ) {
		
		removeDocument( new DocumentLink( document ) );
	}

	public void removeDocument( DocumentLink documentLink ) {

		ValueList c = getCollection();
		int index;
		// Each pass searches from the start, so every equal entry is removed, not only the first.
		// Removing 3 copies takes 4 scans, the last one finding nothing.
		do {
			index = c.find( new Value( documentLink ) );
			if ( index != -1 ) {
				removeDocument( index );
			}
		} while ( index != -1 );
		
	}
	
	public ValueList getCollection() {

		if ( collection == null ) {
			// Reads the Entries field once, and later calls reuse that list until change clears
			// the cache.
			collection = collectionValue( ENTRIES_FIELD );
		}
		return collection;
	}
	
	public void add( CollectionDocument collection, boolean duplicate, byte duplicateMode ) {
		
		getCollection().add( collection.getCollection(), duplicate, duplicateMode );
	}
	
	public void add( CollectionDocument collection, boolean duplicate ) {		
		
		getCollection().add( collection.getCollection(), duplicate );
	}
	
	public CollectionDocument getDocumentsOfType( String documentType ) {
		
		// The result uses the type name as its description and holds hard references.
		CollectionDocument docs = new CollectionDocument( application, documentType, false );
		for ( int i = 0; i < getDocumentCount(); i++ ) {			
			// Loads with access control, so documents the caller could not open directly are left
			// out.
			Document temp = getDocument( i, true, true );
			if ( temp != null && documentType.equals( temp.getType() ) ) {
				docs.addDocument( temp );
			}			
		}
		return docs;		
	}
	
	public static DocumentList getDocumentsOfType( DocumentList documents, Application application, String documentType ) {
		
		DocumentList docs = new DocumentList();
		// Filters documents already in memory by type, without loading anything.
		for( Document document : documents ) {
			if ( documentType.equals( document.getType() ) ) {
				docs.add( document );
			}			
		}
		return docs;		
	}
	
	public void shrinkTo( CollectionDocument collection ) {

		ValueList compare = collection.getCollection();
		for ( int i = 0; i < getDocumentCount(); i++ ) {
			// Keeps only the entries whose link also appears in the other collection.
			if ( !compare.contains( new Value( getDocumentLink( i ) ) ) ) {
				removeDocument( i );
				// Steps back so the entry that shifted into the freed slot is checked. With 5
				// entries, removing index 2 moves old index 3 to 2, which would otherwise be
				// skipped.
				i--;
			}
		}		
	}
	
	public CollectionDocument filterDocuments( Query query ) {
		
		CollectionDocument filtered = new CollectionDocument( application, "filtered" );
		for ( int i = 0; i < getDocumentCount(); i++ ) {
			Document document = null;
			DocumentLink link = getDocumentLink( i );
			// Loads through the application, and an entry that throws any exception is skipped, so
			// one bad link does not stop the filter.
			try {
				document = application.getDocument( link );
			} catch ( Exception ex ) {
				continue;
				
			}
			if ( query.evaluateDocument( document ) ) {
				filtered.addDocument( document );
			}
		}
		return filtered;
		
	}
	
	public CollectionDocument filterDocuments2( Query query ) {
		
		CollectionDocument filtered = new CollectionDocument( application, "filtered" );
		for ( int i = 0; i < getDocumentCount(); i++ ) {
			// Uses only documents cached in the links and never calls the application to load
			// them.
			Document document = getDocument( i );
			if ( query.evaluateDocument( document ) ) {
				filtered.addDocument( document );
			}
		}
		return filtered;		
	}
	
	public CollectionDocument getSelected() {
		
		// The copy gets a fresh id in Name and uses this collection's Name value as its
		// description. It receives the selected entries of Entries.
		CollectionDocument result = new CollectionDocument( application, stringValue(NAME_FIELD));
		result.collectionValue(ENTRIES_FIELD).add(  collectionValue(ENTRIES_FIELD).getSelected() ,true);
		return result;
		
		
	}
	
	public CollectionDocument getAllRIwarn() {
		
		return getAllRI( "RIwarn" );
	}
	
	
	public CollectionDocument getAllRIerror() {
		return getAllRI( "RIerror" );
	}
	
	protected CollectionDocument getAllRI( String type ) {

		CollectionDocument result = new CollectionDocument( application );
		
		for ( int i = 0; i < getDocumentCount(); i++ ) {
			try {
				// Merges each loaded document's getRI result without duplicates. Documents that
				// are missing or not accessible are skipped.
				result.add( application.getDocument( getDocumentLink( i ) ).getRI( type ), false );
			} catch ( DataNotFoundException | AccessException ex ) {
				
			}
		}
		
		return result;
	}

	public DocumentList toList() {
		
		return new DocumentList( this );				
	}
	
	public void addToSortedSet( SortedSet<Document> sortedSet ) {
		
		// The iterator returns cached documents only, so entries whose documents are not loaded
		// come back null and are left out.
		for ( Document document : this ) {
			if ( document != null ) {
				sortedSet.add( document );
			}
		}
	}
	
	/**
	 * Delegates to Document.size, so it counts fields, not entries.
	 */
	public int size() {
		
		return super.size();
	}
	
	public String getName() {
		return stringValue(NAME_FIELD);
	}
	
	public void setName( String name ) {
		setValue(NAME_FIELD, name);
	}

	public boolean isEmpty() {
		// Counts entries, unlike size, which counts fields.
		return getDocumentCount() == 0;
	}
	
	public Iterator<Document> iterator() {

		return new CollectionDocumentIterator( this );		
	}
	
	public Document get( int index ) {
		
		return getDocument( index );		
	}
	
	public static DocumentTemplate createTemplate( Application application ) {
		
		Document document = new Document( application );
		document.setType( "Collection" );
		
		document.addValue( NAME_FIELD, new Value( Value.STRING ), true );
		document.addValue( DESCRIPTION_FIELD, new Value( Value.STRING ), false );
		document.addValue( ENTRIES_FIELD, new Value( new ValueList() ), false );
		
		// Without an application, the template gets no field properties and a null name. With one,
		// it is named "Default" and gets the display settings below.
		if ( application == null ) {
			return new DocumentBasedTemplate( document, null, false );		
		} else {
			document.setProperty( NAME_FIELD, "AutoNumber", new Value( "$UID" ) );
			document.setProperty( NAME_FIELD, "AutoNumberAfterCreate", new Value( true ) );
			document.setProperty( NAME_FIELD, "Caption", new Value( "Id" ) );
			document.setProperty( NAME_FIELD, "Descriptive", new Value( false ) );
			
			document.setProperty( DESCRIPTION_FIELD, "Descriptive", new Value( true ) );
			document.setProperty( DESCRIPTION_FIELD, "TextColumns", new Value( 80 ) );
			document.setProperty( DESCRIPTION_FIELD, "TextRows", new Value( 1 ) );
			
			document.setProperty( ENTRIES_FIELD, "ColumnConfig", new Value(  "$Type UNSORTED, $State UNSORTED" ) );
			document.setProperty( ENTRIES_FIELD, "ScrollAmount", new Value( 20 ) );
			document.setProperty( ENTRIES_FIELD, "PageSize", new Value( 100 ) );
			document.setProperty( ENTRIES_FIELD, "ScrollIncrease", new Value( 20 ) );			
			document.setProperty( ENTRIES_FIELD, "ShowDocumentType", new Value( false ) );
			document.setProperty( ENTRIES_FIELD, "ShowListTag", new Value( true ) );
			document.setProperty( ENTRIES_FIELD, "ShowTree", new Value( true ) );
			
			return new DocumentBasedTemplate( document, "Default", false );
		}		
	}
	
	public Document getDocument( int index, boolean load ) { 
		
		// Loads with access control by default.
		return getDocument( index, load, true );
	}
	
	/**
	 * Tries the cached document first. A load is attempted only when load is set and an application is present.
	 * Access failures yield null silently, and missing data is logged.
	 */
	public Document getDocument( int index, boolean load, boolean useAccessControl ) { 
		
		Document result = getDocument( index );
		if ( result == null && load && application != null ) {
			try {
				if ( useAccessControl ) {
					// The access-controlled path goes through application.getDocument, while the
					// other path calls application.load directly.
					result = application.getDocument( getDocumentLink( index ) );
				}else {
					result = application.load( getDocumentLink( index ) );					
				}				
			} catch ( AccessException ex ) {
			} catch ( DataNotFoundException ex ) {
				application.log( ex );
			}
		}
		return result;		
	}

	public Set<DocumentType> getDocumentTypes() {
		return getDocumentTypes( this );
	}

	/**
	 * Determine all document types from supplied documents
	 * 
	 * @param documents documents to determine document types from
	 * @return Set&lt;DocumentType&gt; set of detected document types
	 */	
	public static Set<DocumentType> getDocumentTypes( CollectionDocument documents ) {
	
		Set<DocumentType> documentTypes = new HashSet<DocumentType>();
		for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
			// Entries that give no link are skipped. Repeated types collapse into one element of
			// the set.
			if ( documents.getDocumentLink( i ) != null ) {
				documentTypes.add( new DocumentType( documents.getDocumentLink( i ) ) );				
			}
		}
		
		return documentTypes;
	}

	/**
	 * Determine all document types from supplied documents
	 * @param documents document to determine templates from
	 * @return Map&lt;String, DocumentTemplate&gt; set of detected templates
	 */
	public static Map<String, DocumentTemplate> getTemplates( CollectionDocument documents ) {

		// For each link, prefers the template of a document already cached in it and falls back to
		// the application's template for the link type. Later entries with the same type overwrite
		// earlier ones in the map.
		Application application = documents.getApplication();
		Map<String, DocumentTemplate> documentTypes = new HashMap<String, DocumentTemplate>();
		for ( Value value : documents.getCollection() ) {
			DocumentLink link = value.documentLinkValue();
			if ( link != null ) {
				DocumentTemplate template = null;
				Document document = link.checkDocument();
				if ( document != null ) {
					template = document.getTemplate();
				} 

				if ( template == null ) {
					template = application.getTemplate( link.getType() );
				}
												
				if ( template != null ) {
					documentTypes.put( link.getType(), template );
				}
			}
		}
		return documentTypes;
	}

	@Override
	protected void change( int index, boolean changed ) {
		
		super.change( index, changed );
		// Both change overrides clear the cache on a change to Entries, so getCollection does not
		// return a stale list.
		if ( changed && getName( index ).equals( ENTRIES_FIELD ) ) {
			collection = null;
		}
	}

	@Override
	protected void change( String field, boolean changed ) {
		
		super.change( field, changed );
		if ( changed && field.equals( ENTRIES_FIELD ) ) {
			collection = null;
		}
	}

	public boolean getSoftReferences() {
		return softReferences;
	}

	public void setSoftReferences( boolean softReferences ) {
		this.softReferences = softReferences;
	}

	public SearchConfig getSearchConfig() {
		return searchConfig;
	}

	public void setSearchConfig( SearchConfig searchConfig ) {
		this.searchConfig = searchConfig;
	}
	
	/**
	 * Determine all document types from supplied document links
	 * 
	 * @param values document links to determine document types from
	 * @return Set&lt;DocumentType&gt; set of detected document types
	 */	
	public static Set<DocumentType> getDocumentTypes( ValueList values ) {
	
		Set<DocumentType> documentTypes = new HashSet<DocumentType>();
		for ( Value value : values ) {
			// Unlike the CollectionDocument overload, string entries are not parsed here, and only
			// DOCUMENT_LINK values are counted.
			if ( !value.isNull() && value.getType() == Value.DOCUMENT_LINK ) {
				documentTypes.add( new DocumentType( value.documentLinkValue() ) );				
			}
		}
		
		return documentTypes;
	}

	@Override
	public String toString() {
		
		// Lists each entry on its own line: the cached document if there is one, otherwise the
		// link, otherwise the raw value.
		String result = "Document count=" + getDocumentCount() + ": ";
				
		for ( int i = 0; i < getDocumentCount(); i++ ) {
			DocumentLink link = getDocumentLink( i );
			if ( link != null ) {
				Document document = link.checkDocument();
				result +=  "\n" + (document != null ? document : link ); 
			} else {
				result +=  "\n" + getCollection().get( i ); 
			}
		}
		return result;
	}
	
	public Iterable<DocumentLink> getDocumentLinks() {
		return new CollectionDocumentLinkIterable( this );
	}
	
}
