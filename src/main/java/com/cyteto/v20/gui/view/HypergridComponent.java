/*
 * A HYPERGRID-type view component that stores a HypergridConfig, null after construction until
 * setHypergrid supplies one.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfig;

public class HypergridComponent extends AbstractViewComponent {


	private HypergridConfig hypergrid;


	public HypergridComponent( String name, Geometry geometry ) {
		super( HYPERGRID, name, geometry );
	}


	public HypergridConfig getHypergrid() {
		return hypergrid;
	}


	public void setHypergrid( HypergridConfig hypergrid ) {
		this.hypergrid = hypergrid;
	}

}
