/*
 * Creates a ValueList for a given document and view and reports the Lifetime associated with the
 * collections it makes.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

/**
 *
 * A factory to create lifetime-dependant collection objects.
 *
 */
public interface CollectionFactory {

	ValueList createCollection( Document document, View view );
	Lifetime getLifetime();
}
