/*
 * Produces a Document form of an entity, optionally including node collections.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.document.Document;

public interface DocumentEnabledEntity {

	public Document toDocument ( boolean incNodeCollection );

}
