package com.cyteto.v20.application;

import com.cyteto.v20.gui.MenuEntry;

/**
 * Application-specific toolbox.
 *
 * <p>The ApplicationToolbox interface should be implemented by every application
 * and filled with application specific tools. These tools provide simple ways
 * to perform program actions.</p>
 */
public interface ApplicationToolbox {

    /**
     * Returns the first level menu, which in turn has to provide all menu
     * items as sub menu items
     */
    public MenuEntry getRoot();

}
