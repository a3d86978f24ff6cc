/*
 * Maps REST operations on background tasks to the BsmBackend: list, get, meta and local delegate
 * to matching backend calls, while create, update and delete answer Reply.unsupported() without
 * reaching the backend.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.restlet.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class BackgroundTaskResource extends EntityResource<BackgroundTask> {
	
	@Override
	protected DynaBean createBean() {
		return new BackgroundTaskBean();
	}

	@Override
	protected Reply<BackgroundTask> list( BsmBackend backend ) {
		// Both the filter and getBsmExtraFields take this resource, tying the listing to the
		// request this resource handles.
		BackgroundTaskFilter filter = new BackgroundTaskFilter( this );
		return backend.listBackgroundTasks( filter, getBsmExtraFields( this ) );
	}

	@Override
	protected EntityReply<BackgroundTask> create( BsmBackend backend, Object entity ) {
		// Wraps the generic unsupported reply so the EntityReply return type holds; update does
		// the same.
		return new EntityReply<BackgroundTask>( Reply.unsupported() );
	}

	@Override
	protected EntityReply<BackgroundTask> get( BsmBackend backend, String id ) {
		return backend.getBackgroundTask( id, getBsmExtraFields( this ) );
	}

	@Override
	protected EntityReply<BackgroundTask> update( BsmBackend backend, String id, Object entity ) {
		return new EntityReply<BackgroundTask>( Reply.unsupported() );
	}

	@Override
	protected Reply<?> delete( BsmBackend backend, String id ) {
		return Reply.unsupported();
	}
	
	@Override
	protected Reply<?> meta( BsmBackend backend, String id, String field ) {
		// meta and local pass the id and field name through unchanged to the backend.
		return backend.metaBackgroundTask( id, field );
	}
	
	@Override
	protected Reply<?> local( BsmBackend backend, String id, String field ) {
		return backend.localBackgroundTask( id, field );
	}
	
}
