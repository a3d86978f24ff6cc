/*
 * Wraps a BrowseContext in a view component of the BROWSE type; the context is given at
 * construction and can be replaced later through setBrowseContext.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.browse.BrowseContext;

public class BrowseComponent extends AbstractViewComponent {


    private BrowseContext browseContext;


    public BrowseComponent( String name, Geometry geometry,
            BrowseContext browseContext ) {
        super( BROWSE, name, geometry );
        this.browseContext = browseContext;
    }


    public BrowseContext getBrowseContext() {
        return browseContext;
    }


    public void setBrowseContext( BrowseContext browseContext ) {
        this.browseContext = browseContext;
    }

}
