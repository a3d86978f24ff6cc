/*
 * Serves a collection fetched by name from the application's collection manager through
 * getOriginalCollection, which the AbstractCollectionSource base uses. Because the lookup happens
 * on every call, reload has nothing to refresh, and datastore events never ask for a reload.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

public class NamedCollectionMultiSelect
        extends AbstractCollectionSource {

    private String collectionName;


    public NamedCollectionMultiSelect( final Application APPLICATION, final LocalizeableObject TITLE, final String COLLECTION_NAME ) {
        super( TITLE, APPLICATION );
        collectionName = COLLECTION_NAME;
    }


    @Override
    public void reload( ) {
        // nothing cached here; the collection is looked up by name on each access
    }


    @Override
    protected ValueList getOriginalCollection( ) {
        return application.getCollectionManager( ).get( collectionName );
    }


    @Override
    public boolean needReloadOnChange( final Document document ) {
        return false;
    }

}
