/*
 * Serves echoes over REST with a single working operation: get passes the id and the requested
 * extra fields to the backend. Listing, create, update, delete, meta and local all answer with an
 * unsupported reply and never call the backend.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.restlet.EntityResource;

public class EchoResource extends EntityResource<Echo> {

	@Override
	protected Object createBean() {
		return new Echo();
	}

	@Override
	protected Reply<Echo> list( BsmBackend backend ) {
		// Listing is unsupported, so no EchoFilter is built from the request here.
		return new EntityReply<Echo>( Reply.unsupported() );
	}

	@Override
	protected EntityReply<Echo> create( BsmBackend backend, Object entity ) {
		return new EntityReply<Echo>( Reply.unsupported() );
	}

	@Override
	protected EntityReply<Echo> get( BsmBackend backend, String id ) {
		return backend.getEcho( id, getBsmExtraFields( this ) ); 
	}

	@Override
	protected EntityReply<Echo> update( BsmBackend backend, String id, Object entity ) {
		return new EntityReply<Echo>( Reply.unsupported() );
	}

	@Override
	protected Reply<?> delete( BsmBackend backend, String id ) {
		return Reply.unsupported();
	}

	@Override
	protected Reply<?> meta( BsmBackend backend, String id, String field ) {
		return new EntityReply<Echo>( Reply.unsupported() );
	}

	@Override
	protected Reply<?> local( BsmBackend backend, String id, String field ) {
		return new EntityReply<Echo>( Reply.unsupported() );
	}

}
