/*
 * Query result iterator that gathers every iterated document into a CollectionDocument named after
 * the query, then fills collection fields from relation rows. initializeField or initializeFields
 * first sets each named field to an empty collection on every document. processRelation then finds
 * the source document by client id and primary key and appends a link, string or other value to
 * that field. An optional memory-sensitive lookup cache speeds up finding documents, and links to
 * primary-key targets are copied from one template link per field.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.sql.RelationCallback;
import com.cyteto.v20.sql.TargetValue;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CollectedQueryResult extends QueryResultIterator implements RelationCallback {

	private CollectionDocument collectionDocument;
	/**
	 * Template links by field name, each holding a datastore, a type and key 0; createLink hands
	 * out copies of them.
	 */
	private Map<String, DocumentLink> cache = new HashMap<String, DocumentLink>();
	/**
	 * Filled only when useLookupCache is true, both while iterating and on hits found by the
	 * collection scan.
	 */
	private MemorySensitiveCache<SimpleCompoundKey, Document> lookupCache = new MemorySensitiveCache<SimpleCompoundKey, Document>();
	private boolean useLookupCache;

	public CollectedQueryResult( Application application, Query query, boolean softReferences, boolean useLookupCache ) {
		super( application, query.getAccessControl() );
		this.collectionDocument = new CollectionDocument( application, query.getName(), softReferences );
		this.useLookupCache = useLookupCache;
	}

	public boolean iterateImpl( Document document ) {
		this.collectionDocument.addDocument( document );
		if ( useLookupCache ) {
			this.lookupCache.put( createKey( document ), document );
		}
		return true;
	}

	private SimpleCompoundKey createKey( Document document ) {
		return createKey( document.getClientId(), document.getPrimaryKey() );
	}

	private SimpleCompoundKey createKey( String clientId, Long primaryKey ) {
		// Key order is primary key then client id, and both overloads build it through this one
		// method.
		return new SimpleCompoundKey( primaryKey, clientId );
	}

	public CollectionDocument getData() { return collectionDocument; }

	public void sort( Comparator<Value> comparator ) {
		collectionDocument.sort( comparator );
	}


	@Override
	public void initializeField( String fieldName ) {

		for ( Document document : collectionDocument ) {
			if ( document != null ) {
				// Each field gets a fresh empty collection marked unchanged, and the document is
				// set back to Saved, so the reset does not count as an edit.
				document.set( fieldName, new Value( Value.COLLECTION ) );
				document.get( fieldName ).setUnchanged();
				document.setChangeState( ChangeState.Saved );
			}
		}
	}


	@Override
	public void initializeFields( Iterable<String> fieldNames ) {

		for ( Document document : collectionDocument ) {
			if ( document != null ) {
				// Notifications are switched off while several fields change, then restored to
				// their previous setting rather than simply turned on.
				boolean oldNotify = document.isNotifyOn();
				document.setNotifyOn( false );
				for ( String fieldName : fieldNames ) {
					document.set( fieldName, new Value( Value.COLLECTION ) );
					document.get( fieldName ).setUnchanged();
				}
				document.setChangeState( ChangeState.Saved );
				document.setNotifyOn( oldNotify );
			}
		}
	}

	public boolean processRelation( String fieldName, String clientId, Long sourceKey, TargetValue targetValue ) {

		// Relation rows whose source document is not in this result are ignored.
		Document document = getDocument( clientId, sourceKey );
		if ( document != null ) {

			Value value = null;
			// A primary-key target becomes a copy of the field's template link carrying that key.
			// A ready document link is wrapped as it is, and anything else is stored as a string.
			if ( targetValue.isPrimaryKey() ) {

				DocumentLink link = createLink( document, fieldName );
				link.setPrimaryKey( targetValue.getPrimaryKey() );
				value = new Value( link );

			} else if ( targetValue.isDocumentLink() ) {

				value = new Value( targetValue.getDocumentLink() );

			} else {

				value = new Value( targetValue.getString() );
			}

			document.collectionValue( fieldName ).add( value );
		}

		// Always true, whether or not the source document was found.
		return true;
	}

	private Document getDocument( String clientId, Long sourceKey ) {

		// Found in lookup cache?
		SimpleCompoundKey key = null;
		Document found = null;
		// A cache miss, or a disabled cache, falls through to a linear scan over the collection.
		if ( useLookupCache ) {
			key = createKey( clientId, sourceKey );
			found = lookupCache.get( key );
		}
		if ( found != null ) {
			return found;
		}

		// Not found in lookup cache, search it in collection document
		for ( Document document : collectionDocument ) {
			if ( document != null ) {
				boolean equalClient = document.getClientId().equals( clientId );
				if ( equalClient ) {
					boolean equalPrimaryKey = J.equal( document.getPrimaryKey(), sourceKey );
					if ( equalPrimaryKey ) {
						if ( useLookupCache ) {
							// key is non-null here, because it was built above whenever the cache
							// is on.
							lookupCache.put( key, document );
						}
						return document;
					}
				}
			}
		}
		// Null when no document matches both client id and primary key.
		return null;
	}

	private DocumentLink createLink( Document document, String fieldName ) {

		DocumentLink link = cache.get( fieldName );
		if ( link == null ) {

			// get target type
			DocumentField field = document.getField( fieldName );
			String allowedType = field.getAllowedDocumentType();

			// create link
			String datastore = document.getDatastoreName();
			// Without a dot in the allowed type, the link uses the document's own datastore and
			// the type unchanged.
			if ( allowedType.indexOf( "." ) != -1 ) {
				datastore = J.beforeFirst( allowedType, "." );
				allowedType = J.afterFirst( allowedType, "." );
			}

			// Template link with primary key 0; callers receive copies and set the real key on
			// them.
			link = new DocumentLink( datastore, allowedType, 0l );
			cache.put( fieldName, link );
		}

		// A copy is returned, so setting its primary key never alters the cached template.
		return new DocumentLink( link );
	}
}
