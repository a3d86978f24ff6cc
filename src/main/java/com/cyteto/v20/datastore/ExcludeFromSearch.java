package com.cyteto.v20.datastore;

import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * Registers the named collection whose documents are left out of search.
 */
public class ExcludeFromSearch implements RegisteredCollection, ServerComponent {


    /**
     * @return the name of the collection, containing all documents which shall be excluded from search
     */
    public String getCollectionName() {

        return "ExcludeFromSearch";

    }


    @Override
    public void reload() {}


}
