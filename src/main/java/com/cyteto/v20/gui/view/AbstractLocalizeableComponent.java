/*
 * Adds translation settings to a view component: an auto-translate flag, off by default, and a
 * caption category.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

public abstract class AbstractLocalizeableComponent extends AbstractViewComponent
		implements LocalizeableComponent {


	private boolean autoTranslate = false;
	private String captionCategory;


	public AbstractLocalizeableComponent( byte type, String name, Geometry geometry ) {
		super( type, name, geometry );
	}


	@Override
	public boolean getAutoTranslate() {
		return autoTranslate;
	}


	@Override
	public void setAutoTranslate( boolean autoTranslate ) {
		this.autoTranslate = autoTranslate;
	}


	@Override
	public String getCaptionsCategory() {
		return captionCategory;
	}


	@Override
	public void setCaptionsCategory( String captionCategory ) {
		this.captionCategory = captionCategory;
	}


	/**
	 * Reads the same field as getCaptionsCategory, so the singular and plural accessors always
	 * agree and the last setter of either pair wins.
	 */
	@Override
	public String getCaptionCategory() {
		return captionCategory;
	}


	@Override
	public void setCaptionCategory( String captionCategory ) {
		this.captionCategory = captionCategory;
	}

}
