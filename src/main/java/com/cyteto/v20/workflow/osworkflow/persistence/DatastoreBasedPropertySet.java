/*
 * Keeps string properties for one property-set id as SimpleValue documents in the datastore named
 * "PropertySet", each addressed by the pair of that id and the property name. Lookups go through
 * getDocument, which fills the shared two-part key, loads the document and maps not-found to null;
 * setString, getString and remove build on it, while getKeys queries on the id alone. Every other
 * typed accessor, the schema methods, exists and getType throw PropertyException, so callers can
 * only work with string values.
 */
package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DatastoreBasedPropertySet implements PropertySet {

	private static Logger logger = Logger.getLogger( "bsm.workflow" );

	/**
	 * Resolved once in the constructor from the container by the name "PropertySet" and used by
	 * every read and write.
	 */
	private Datastore datastore;
	
	private String psId;
	
	/**
	 * Two-part document key: slot 0 holds psId from construction on, and slot 1 is overwritten
	 * with the property name on each getDocument call, so the array is shared between lookups.
	 */
	private Value[] keys = new Value[2];
	
	public DatastoreBasedPropertySet(
			DatastoreContainer datastores, 
			PropertySetDatastoreConfiguration propertySetDatastoreConfiguration,
			String psId ) {
		datastore = datastores.get( "PropertySet" );
		this.psId = psId;
		keys[0] = Value.create( psId );
		// Called once per instance, before any property document is read or written.
		datastore.checkStructure( false, true );
	}
	
	@Override
	public void setSchema( PropertySetSchema schema ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public PropertySetSchema getSchema() throws PropertyException {
		throw new PropertyException( "not supported" );
	}	

	@Override
	public void setAsActualType( String key, Object value )
			throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public Object getAsActualType(String key) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setBoolean( String key, boolean value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public boolean getBoolean( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setData( String key, byte[] value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public byte[] getData( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setDate( String key, Date value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public Date getDate( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setDouble( String key, double value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public double getDouble( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setInt( String key, int value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public int getInt( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public Collection getKeys() throws PropertyException {
		// Collects the Name field of every SimpleValue document whose Id equals this set's psId,
		// in the order the datastore returns them; an empty list comes back when nothing is
		// stored.
		List<String> result = new ArrayList<String>();
		Query query = Query.create( false, "SimpleValue" );
		query.add( Query.exp( "Id", "=", Value.create( psId ) ) );
		CollectionDocument documents = datastore.query( query );
		for ( int i = 0 ; i < documents.getDocumentCount() ; i++ ) {
			result.add( documents.getDocument( i ).stringValue( "Name" ) );
		}
		return result;
	}

	@Override
	public Collection getKeys( int type ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public Collection getKeys( String prefix ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public Collection getKeys( String prefix, int type )
			throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setLong( String key, long value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public long getLong( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setObject( String key, Object value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public Object getObject( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setProperties( String key, Properties value )
			throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public Properties getProperties( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	/**
	 * Reports every property name as settable, though only setString writes without throwing.
	 */
	@Override
	public boolean isSettable( String property ) {
		return true;
	}

	@Override
	public void setString( String key, String value ) throws PropertyException  {
		// Acts as an upsert: an existing document for the key is updated in place; otherwise a new
		// SimpleValue from the global template gets client "0", the set id and the key, so
		// getDocument can find it next time. Either way StringValue is replaced and the document
		// saved.
		try {
			Document document = getDocument( key );
			if ( document == null ) {
				document = Templates.getGlobalTemplate( datastore.getName(), "SimpleValue" ).createNew( datastore.getApplication(), datastore );
				document.setApplication( datastore.getApplication() );
				// Client "0" matches the client passed to datastore.load in getDocument.
				document.setClientId( "0" );
				document.setValue( "Id", psId );
				document.setValue( "Name", key );
			}
			document.setValue( "StringValue" , value );
			document.save( true );
		} catch ( BsmException ex ) {
			// Any BsmException from creation or save is logged with its cause, then rethrown as a
			// PropertyException that carries only the message.
			logger.error( "Cannot store property '" + key + "' with value '" + value + "'", ex );
			throw new PropertyException( "Cannot store property '" + key + "' with value '" + value + "'" );
		}
	}

	@Override
	public String getString( String key ) throws PropertyException {
		// When no document exists for the key, a fresh template document is built but never saved,
		// so the result is whatever StringValue that new document holds and a read writes nothing.
		Document document = getDocument( key );
		if ( document == null ) {
			document = Templates.getGlobalTemplate( datastore.getName(), "SimpleValue" ).createNew( datastore.getApplication(), datastore );
			document.setApplication( datastore.getApplication() );
			document.setClientId( "0" );
		}
		return document.stringValue( "StringValue" );
	}

	private Document getDocument( String key ) throws PropertyException {
		// Overwrites the shared key slot, so the link below addresses the pair (psId, key).
		keys[1] = Value.create( key );
		DocumentLink link = new DocumentLink( datastore.getName(), "SimpleValue", keys );
		try {
			// Not-found maps to null, which setString treats as "create" and remove as "nothing to
			// do"; access failures are logged and turned into PropertyException.
			return datastore.load( "0", link ).getDocument();
		} catch ( DataNotFoundException ex ) {
			return null;
		} catch ( AccessException ex ) {
			logger.error( "Cannot load value '" + key + "'", ex );
			throw new PropertyException( "Cannot load value '" + key + "'" );
		}
	}
	
	@Override
	public void setText( String key, String value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public String getText( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public int getType( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public void setXML( String key, org.w3c.dom.Document value ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public org.w3c.dom.Document getXML( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	@Override
	public boolean exists( String key ) throws PropertyException {
		throw new PropertyException( "not supported" );
	}

	/**
	 * No configuration is read; everything the set needs comes from the constructor.
	 */
	@Override
	public void init( Map config, Map args ) {
	}

	@Override
	public void remove( String key ) throws PropertyException {
		// Removing a key that has no document returns quietly; otherwise the document is deleted,
		// and a failure is rethrown with the cause's message appended.
		Document document = getDocument( key );
		if ( document == null ) {
			return;
		}
		try {
			document.delete( true, true, "Shredder" );
		} catch ( BsmException ex ) {
			logger.error( "Cannot remove key '" + key + "'", ex );
			throw new PropertyException( "Cannot remove key '" + key + "'. Reason: " + ex.getMessage() );
		}		
	}

	@Override
	public boolean supportsType( int type ) {
		// Only the string type code reports as supported, as only string access is implemented.
		return type==PropertySet.STRING;
	}

	@Override
	public boolean supportsTypes() {
		// Returns true so callers consult supportsType, which accepts only the string type.
		return true;
	}

}
