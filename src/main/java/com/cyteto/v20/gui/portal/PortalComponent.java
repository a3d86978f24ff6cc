/*
 * View component of type PORTAL that only carries a PortalView reference, null until setPortalView
 * is called.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.AbstractViewComponent;

public class PortalComponent extends AbstractViewComponent {

    private PortalView portalView;

    public PortalComponent( String name, Geometry geometry ) {

        super( PORTAL, name, geometry );
    }

    public PortalView getPortalView() {
        return portalView;
    }

    public void setPortalView( PortalView portalView ) {
        this.portalView = portalView;
    }
}
