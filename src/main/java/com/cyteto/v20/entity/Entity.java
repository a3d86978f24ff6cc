/*
 * A stored domain object. It has a type, an ID and a realm, and it can be validated, saved,
 * removed and reloaded. It reports whether the current user may read, update or remove it, and it
 * carries individual access rights and a client ID.
 */
package com.cyteto.v20.entity;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.gui.View;

public interface Entity {

	EntityType getEntityType();
	
	EntityRealm getRealm();
	
	String getId();
	
	void setId( String id );
	
	DocumentValidity checkValid();	
	
	void save() throws ApplicationException, DatastoreException;
	
	void save( UpdateHints hints ) throws ApplicationException, DatastoreException;
	
	void remove() throws ApplicationException, DatastoreException;
	
	boolean getRemoveAllowed();
	
	boolean getUpdateAllowed();	
	
	String getCaption( boolean includeType );
	
	void reload() throws DatastoreException;
	
	/**
	 * This overloads Object.equals rather than overriding it, so a caller whose argument has the
	 * static type Object reaches a different method.
	 */
	boolean equals( Entity entity );
	
	boolean isPersistent();
	
	boolean getReadAllowed();
	
	boolean has( String fieldName );
	
	View createView( Application application );

	IndividualAccessRights getIndividualAccessRights();
	
	void setIndividualAccessRights( IndividualAccessRights rights );
	
	boolean rightsHaveChanged();
	
	void setPersistencyState( byte state );
	
	void setClientId( String clientId );
	
	String getClientId();
	
}
