/*
 * Produces the view for a document by loading the document into the application's QueryManagerView
 * component and returning that same component.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.QueryManagerView;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;

public class QueryManagerViewCreator implements DefaultViewCreator {

    @Override
    public View createView( Application application, Document document ) {
        QueryManagerView view = application.getComponentOfType( QueryManagerView.class );
        view.load( document );
        return view;
    }
}
