package com.cyteto.v20.entity.base;

import com.cyteto.v20.entity.Entity;

/**
 * Base of the detached in-memory copies of entities. A snapshot is never persisted, so the
 * persistency state is ignored; the client id is kept with the copy.
 */
abstract public class AbstractSnapshotEntity implements Entity {

	private String clientId;

	@Override
	public void setPersistencyState( byte state ) {
	}

	@Override
	public void setClientId( String clientId ) {
		this.clientId = clientId;
	}

	@Override
	public String getClientId() {
		return clientId;
	}
}
