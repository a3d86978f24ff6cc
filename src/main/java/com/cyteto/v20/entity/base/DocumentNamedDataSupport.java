/*
 * Adapts a Document to NamedDataSupport, so an entity's typed reads and writes, saving, deletion,
 * reloading and permission checks all act on one document. Entity references are stored as
 * document links. The setters turn an entity into a link to its document, and entityValue resolves
 * a link back through the owning realm or, for types that realm lacks, through the realm world.
 * Collection fields are converted lazily and cached per field name. Setting a collection drops
 * that field's cache entry, and reload drops the whole cache.
 */
package com.cyteto.v20.entity.base;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.entity.DocumentEntityRealm;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentNamedDataSupport implements NamedDataSupport, Serializable {

	private static final long serialVersionUID = 1L;

	private Document document;
	/**
	 * Created on the first cache write; while it is null, nothing is cached. It maps each field
	 * name to the collection built by collectionValue.
	 */
	private Map<String, Collection<?>> cachedCollections;
	/**
	 * The owning realm. It resolves linked entities and points to the realm world for link types
	 * it does not know.
	 */
	private AbstractEntityRealm realm;

	public DocumentNamedDataSupport( AbstractEntityRealm realm, Document document ) {
		this.realm = realm;
		this.document = document;
	}

	@Override
	public String stringValue( String name ) {
		return this.document.stringValue( name );
	}

	@Override
	public Collection<?> collectionValue( String name ) {
		Collection<?> result = this.getCachedCollection( name );
		if ( result == null ) {
			// On a cache miss, the field's default entry type tells EntityUtils how to convert
			// each stored value. Links are resolved with the document's client ID through a
			// StandardEntityResolver.
			byte entryType = document.getDefaultType( document.getIndex( name ) );
			result = EntityUtils.collectionValue( this.document.getClientId(),
					 document.getValue(name), entryType, name,
					 new StandardEntityResolver( document.getApplication(), realm ) );

			// Later calls return this same object until setValue for this field or reload drops
			// it.
			this.putCachedCollection( name, result );
		}
		return result;
	}

	private Collection<?> getCachedCollection( String name ) {
		if ( this.cachedCollections != null ) {
			return this.cachedCollections.get( name );
		}
		else {
			return null;
		}
	}

	private void putCachedCollection( String name, Collection<?> result ) {
		if ( this.cachedCollections == null ) {
			this.cachedCollections = new HashMap<String, Collection<?>>();
		}
		this.cachedCollections.put( name, result );
	}

	@Override
	public void setValue( String name, String value ) {
		this.document.setValue( name, value );
	}



	@Override
	public void setValue(String name, Collection<?> value) {
		// Rewrites the document's list in place: it is cleared first, then refilled from value in
		// iteration order.
		ValueList bsmCollection = this.document.collectionValue( name );
		bsmCollection.clear();
		// Drops the cached collection for this field so collectionValue rebuilds it.
		if ( this.cachedCollections != null ) {
			this.cachedCollections.remove( name );
		}
		for ( Object entry : value ) {
			// Each entity must be an AbstractEntityImpl backed by a DocumentNamedDataSupport, or
			// the casts throw ClassCastException; it is stored as a link to its document. Every
			// non-entity entry must already be a Value.
			if ( entry instanceof Entity ) {
				Document document = ((DocumentNamedDataSupport)((AbstractEntityImpl)entry).getData()).document;
				bsmCollection.add( new Value( document.createDocumentLink() ) );
			}
			else {
				bsmCollection.add( (Value) entry );
			}
		}
	}

	@Override
	public void save() throws ApplicationException, DatastoreException {
		// Both save variants pass the same two flags to the document and differ only in the update
		// hints.
		document.save( true, false );
	}

	@Override
	public void save( UpdateHints updateHints ) throws DatastoreException, ApplicationException {
		document.save( true, false, updateHints );
	}

	@Override
	public DocumentValidity checkValid() {
		// Validation runs first so that getValidity reflects the current field values.
		document.validate();
		return document.getValidity();
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException {
		// Deletes without an archive name, passing null on to delete.
		this.remove( null );
	}

	@Override
	public void remove(String archiveName) throws ApplicationException, DatastoreException {
		// An access denial during delete is logged and swallowed, so the caller sees no error even
		// if nothing was deleted; datastore and application errors still propagate.
		try {
			document.delete( true, true, archiveName );
		} catch ( AccessException ex ) {
			document.getApplication().log( ex );
		}
	}

	@Override
	public void reload() throws DatastoreException {
		document.reload();
		// The cached collections were built from the old values, so the whole cache is dropped
		// after reloading.
		this.cachedCollections = null;
	}

	@Override
	public String getCaption( boolean includeType ) {
		return this.document.getCaption( includeType );
	}

	@Override
	public void setValue(String name, Entity value) {
		// The entity must be document-backed, as in the collection setter. Only a link to its
		// document is stored, not a copy of its fields.
		Document entityDocument =
				((DocumentNamedDataSupport)((AbstractEntityImpl)value).getData()).document;
		this.document.setValue( name, entityDocument.createDocumentLink() );
	}

	@Override
	public Entity entityValue( String name ) throws DataNotFoundException {
		DocumentLink link = this.document.documentLinkValue( name );
		if ( link == null ) {
			return null;
		}
		else {
			Application application = this.document.getApplication();
			try {
				// Starts with this realm. If it lacks the link's type, the realm world is asked
				// for the realm registered for that datastore and type name, which may be null.
				DocumentEntityRealm loadingRealm = realm;
				if ( ! this.realm.getEntityTypes().has( link.getType() ) ) {
					loadingRealm = realm.getRealmWorld().getRealm(
							application, link.getDatastore(), link.getType() );
				}
				if ( loadingRealm == null ) {
					throw new DataNotFoundException( link,
						new LocalizedString( "System", "Cannot resolve entity realm" ) );
				}
				// Access control is turned off on the link before loading. An AccessException
				// still yields null rather than an error.
				link.setAccessControl( false );
				Document linkedDocument = application.getDocument( this.document.getClientId(), link, false );
				return loadingRealm.create( linkedDocument );
			}
			catch ( AccessException ex ) {
				// An inaccessible link reads as an empty reference, matching the null returned for
				// an unset link.
				return null;
			}
		}
	}

	@Override
	public Date dateValue(String name) {
		DateTime result = this.document.dateValue( name );
		if ( result == null ) {
			return null;
		}
		else {
			return result.getTime();
		}
	}

	@Override
	public Date dateTimeValue( String name ) {
		DateTime result = this.document.dateTimeValue( name );
		if ( result == null ) {
			return null;
		}
		else {
			return result.getTime();
		}
	}

	@Override
	public void setValue(String name, Date value) {
		if ( value == null ) {
			// empty value of the date type
			this.document.setValue( name, new Value( Value.DATE ) );
		}
		else {
			this.document.setValue( name, new DateTime( value ) );
		}
	}

	@Override
	public boolean booleanValue( String name ) {
		return this.document.booleanValue( name );
	}

	@Override
	public void setValue( String name, boolean value ) {
		this.document.setValue( name, value );
	}

	@Override
	public double doubleValue( String name ) {
		return this.document.doubleValue( name );
	}

	@Override
	public void setValue( String name, double value ) {
		this.document.setValue( name, value );
	}

	@Override
	public int intValue( String name ) {
		return this.document.intValue( name );
	}

	@Override
	public void setValue( String name, int value ) {
		this.document.setValue( name, value );
	}

	@Override
	public boolean getNull( String name ) {
		return this.document.getValue( name ).isNull();
	}

	@Override
	public void setNull( String name ) {
		// Writes back the field's current type alone, keeping the type while clearing the content
		// that getNull checks through isNull.
		this.document.setValue( name, this.document.getValue( name ).getType() );
	}

	@Override
	public boolean isPersistent() {
		// Document-backed data always reports itself as persistent, whatever the document's own
		// state.
		return true;
	}

	@Override
	public boolean getRemoveAllowed() {
		// Removal needs an access level of at least Access.FULL. Update and read use the WRITE and
		// READ thresholds in the same way.
		return this.document.getAccess() >= Access.FULL;
	}

	@Override
	public boolean getUpdateAllowed() {
		return this.document.getAccess() >= Access.WRITE;
	}

	@Override
	public boolean getReadAllowed() {
		return this.document.getAccess() >= Access.READ;
	}

	@Override
	public boolean has( String name ) {
		return document.hasValue( name );
	}

	/**
	 * This is not part of NamedDataSupport; AbstractEntityImpl.createView calls it after checking
	 * the data type. An ApplicationException is turned into a message view instead of propagating.
	 */
	public View createView() {
		try {
			return document.getApplication().createDocumentView( document );
		}
		catch ( ApplicationException ex ) {
			return document.getApplication().createMessageView( ex, "" );
		}
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		return document.getAccessRights();
	}

	@Override
	public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
		document.setAccessRights( individualAccessRights );
	}

	@Override
	public boolean rightsHaveChanged() {
		return document.rightsHaveChanged();
	}

	@Override
	public boolean hasForSet( String name ) {
		// There is no separate check for whether a field can be set: a field counts as settable
		// exactly when the document has it.
		return this.has( name );
	}

	@Override
	public void setPersistencyState( byte state ) {
		document.setState( state );
	}

	@Override
	public void setClientId( String clientId ) {
		document.setClientId( clientId );
	}

	@Override
	public String getClientId() {
		return document.getClientId();
	}
}
