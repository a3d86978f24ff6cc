/*
 * A view component of the EMPTY type that adds nothing else.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

public class EmptyComponent extends AbstractViewComponent {

	public EmptyComponent( String name, Geometry geometry ) {
		super( EMPTY, name, geometry );
	}


}
