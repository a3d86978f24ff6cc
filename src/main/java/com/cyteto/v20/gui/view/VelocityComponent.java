package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Component with type code 13 that is rendered by a named template.
 */
public class VelocityComponent extends AbstractViewComponent implements VelocityBasedComponent {


	private String templateName;


	public VelocityComponent( String name, Geometry geometry ) {
		super( VELOCITY, name, geometry );
	}


	@Override
	public String getTemplateName() {
		return templateName;
	}


	public void setTemplateName( String templateName ) {
		this.templateName = templateName;
	}

}
