package com.cyteto.v20.gui.cgi.hypergrid;

import com.cyteto.v20.gui.cgi.Controller;

/**
 * A controller for the hypergrid module.
 *
 *
 */
public interface HypergridController extends Controller {

}
