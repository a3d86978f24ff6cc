/*
 * Serves captions read-only over REST. Listing builds a CaptionFilter from the request and passes
 * it to the backend together with the requested extra fields. Getting one caption looks it up by
 * id. Create, update, delete, meta and local all answer with an unsupported reply and never call
 * the backend.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.restlet.EntityResource;

public class CaptionResource extends EntityResource<Caption> {

	@Override
	protected Object createBean() {
		return new Caption();
	}

	@Override
	protected Reply<Caption> list( BsmBackend backend ) {
        // The filter reads maxEntryCount and every id value from this resource's query.
        CaptionFilter filter = new CaptionFilter( this );
        return backend.listCaptions( filter, getBsmExtraFields( this ) );
	}

	@Override
	protected EntityReply<Caption> create( BsmBackend backend, Object entity ) {
        // The unsupported reply is wrapped in EntityReply to match the declared return type.
        return new EntityReply<Caption>( Reply.unsupported() );
	}

	@Override
	protected EntityReply<Caption> get( BsmBackend backend, String id ) {
		return backend.getCaption( id, getBsmExtraFields( this ) );
	}

	@Override
	protected EntityReply<Caption> update( BsmBackend backend, String id, Object entity ) {
		return new EntityReply<Caption>( Reply.unsupported() );
	}

	@Override
	protected Reply<?> delete( BsmBackend backend, String id ) {
		return Reply.unsupported();
	}

	@Override
	protected Reply<?> meta( BsmBackend backend, String id, String field ) {
		return new EntityReply<Caption>( Reply.unsupported() );
	}

	@Override
	protected Reply<?> local( BsmBackend backend, String id, String field ) {
		return new EntityReply<Caption>( Reply.unsupported() );
	}

}
