package com.cyteto.v20.gui.dropmenu;

import com.cyteto.v20.gui.cgi.Controller;

/**
 * Marker type for drop menu controllers.
 */
public interface DropMenuController extends Controller {

    // No methods.
    
} // end of DropMenuController
