package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Specialized {@link TableComponent}, for use in a {@link BorderView}
 * only.
 */
public class RegionTable extends TableComponent {
	/**
	 * @param name Name of the table
	 * @param geometry location of the table
	 */
	public RegionTable( String name, Geometry geometry ) {
		// The geometry comes from the caller; BorderView fixes positions in its clear.
		super( name, geometry );
	}

}
