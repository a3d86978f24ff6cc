/*
 * Get and set access to the customize state that PortalView reads and flips.
 */
package com.cyteto.v20.gui.portal;

public interface CustomizeFlag {

    public boolean get();

    public void set( boolean customize );
}
