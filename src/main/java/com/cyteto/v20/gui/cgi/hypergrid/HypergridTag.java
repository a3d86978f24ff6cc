package com.cyteto.v20.gui.cgi.hypergrid;

import com.cyteto.v20.gui.cgi.Tag;

/**
 * A hypergrid tag.
 *
 *
 */
public interface HypergridTag extends Tag {

}
