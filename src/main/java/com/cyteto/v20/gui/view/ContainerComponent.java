/*
 * A CONTAINER-type view component that carries one arbitrary data object, null until setData is
 * called.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

public class ContainerComponent extends AbstractViewComponent {

	private Object data;

	public ContainerComponent( String name, Geometry geometry ) {
		super( CONTAINER, name, geometry );
	}


	public void setData( Object data ) {
		this.data = data;
	}


	public Object getData() {
		return data;
	}

}
