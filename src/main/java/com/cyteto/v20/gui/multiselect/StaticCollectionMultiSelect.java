/*
 * Serves the ValueList handed to the constructor. reload and datastore events leave it as it is,
 * and getOriginalCollection returns that same list to the AbstractCollectionSource base.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

public class StaticCollectionMultiSelect
        extends AbstractCollectionSource {

    private ValueList collection;


    public StaticCollectionMultiSelect( final LocalizeableObject TITLE, final ValueList COLLECTION, final Application APPLICATION ) {
        super( TITLE, APPLICATION );
        collection = COLLECTION;
    }


    @Override
    public void reload( ) {
        // leave collection unchanged
    }


    @Override
    public boolean needReloadOnChange( final Document DOCUMENT ) {
        return false;
    }


    @Override
    protected ValueList getOriginalCollection( ) {
        return collection;
    }

}
