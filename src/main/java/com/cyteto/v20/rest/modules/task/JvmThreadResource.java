/*
 * Maps REST operations on JVM threads to the BsmBackend: list, get, update, meta and local
 * delegate to backend calls, while create and delete answer Reply.unsupported().
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.restlet.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class JvmThreadResource extends EntityResource<JvmThread> {
	
	@Override
	protected DynaBean createBean() {
		return new JvmThreadBean();
	}

	@Override
	protected Reply<JvmThread> list( BsmBackend backend ) {
		// Filter and extra fields both come from this resource, so the listing follows the request
		// it serves.
		JvmThreadFilter filter = new JvmThreadFilter( this );
		return backend.listJvmThreads( filter, getBsmExtraFields( this ) );
	}

	@Override
	protected EntityReply<JvmThread> create( BsmBackend backend, Object entity ) {
		return new EntityReply<JvmThread>( Reply.unsupported() );
	}

	@Override
	protected EntityReply<JvmThread> get( BsmBackend backend, String id ) {
		return backend.getJvmThread( id, getBsmExtraFields( this ) );
	}

	@Override
	protected EntityReply<JvmThread> update( BsmBackend backend, String id, Object entity ) {
		// The only write path here; the cast throws ClassCastException unless the entity
		// implements JvmThread, and the backend's reply is returned as is.
		return backend.updateJvmThread( id, (JvmThread)entity );
	}

	@Override
	protected Reply<?> delete( BsmBackend backend, String id ) {
		return Reply.unsupported();
	}
	
	@Override
	protected Reply<?> meta( BsmBackend backend, String id, String field ) {
		return backend.metaJvmThread( id, field );
	}
	
	@Override
	protected Reply<?> local( BsmBackend backend, String id, String field ) {
		return backend.localJvmThread( id, field );
	}
	
}
