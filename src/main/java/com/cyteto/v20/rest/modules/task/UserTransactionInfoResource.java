/*
 * Maps REST operations on per-user transaction infos to the BsmBackend: list, get, meta and local
 * delegate to matching backend calls, while create, update and delete answer Reply.unsupported()
 * without reaching the backend.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.restlet.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class UserTransactionInfoResource extends EntityResource<UserTransactionInfo> {
	
	@Override
	protected DynaBean createBean() {
		return new UserTransactionInfoBean();
	}

	@Override
	protected Reply<UserTransactionInfo> list( BsmBackend backend ) {
		// Filter and extra fields both derive from this resource, so the listing follows the
		// request it serves.
		UserTransactionInfoFilter filter = new UserTransactionInfoFilter( this );
		return backend.listUserTransactionInfos( filter, getBsmExtraFields( this ) );
	}

	@Override
	protected EntityReply<UserTransactionInfo> create( BsmBackend backend, Object entity ) {
		return new EntityReply<UserTransactionInfo>( Reply.unsupported() );
	}

	@Override
	protected EntityReply<UserTransactionInfo> get( BsmBackend backend, String id ) {
		// The id is passed through unparsed; UserTransactionInfoBean builds ids as client:user,
		// e.g. "c1:7".
		return backend.getUserTransactionInfo( id, getBsmExtraFields( this ) );
	}

	@Override
	protected EntityReply<UserTransactionInfo> update( BsmBackend backend, String id, Object entity ) {
		// Wrapped in EntityReply to fit the return type, as create does.
		return new EntityReply<UserTransactionInfo>( Reply.unsupported() );
	}

	@Override
	protected Reply<?> delete( BsmBackend backend, String id ) {
		return Reply.unsupported();
	}
	
	@Override
	protected Reply<?> meta( BsmBackend backend, String id, String field ) {
		return backend.metaUserTransactionInfo( id, field );
	}
	
	@Override
	protected Reply<?> local( BsmBackend backend, String id, String field ) {
		return backend.localUserTransactionInfo( id, field );
	}
	
}
