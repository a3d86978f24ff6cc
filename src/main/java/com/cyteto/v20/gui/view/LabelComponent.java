package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Label component with type code 1: a caption, optionally with an image. A font size of zero or
 * less keeps the default size.
 */
public class LabelComponent extends AbstractLocalizeableComponent {


	private String caption;
	private String image;
	private int fontSize = 0;
	private boolean bold = false;
	private Object data;


	public LabelComponent( String name, Geometry geometry ) {
		super( LABEL, name, geometry );
	}


	protected LabelComponent( byte type, String name, Geometry geometry ) {
		super( type, name, geometry );
	}


	@Override
	public void setCaption( String caption ) {
		this.caption = caption;
	}


	@Override
	public String getCaption() {
		return caption;
	}


	/**
	 * A plain file name is taken from the images directory; a URL or an absolute path is used as
	 * it is.
	 */
	public void setImage( String image ) {
		this.image = image;
	}


	public String getImage() {
		return image;
	}


	public boolean getIsLocalImage() {
		return image == null || ( image.indexOf( ':' ) < 0 && !image.startsWith( "/" ) );
	}


	public int getFontSize() {
		return fontSize;
	}


	public void setFontSize( int fontSize ) {
		this.fontSize = fontSize;
	}


	public boolean getBold() {
		return bold;
	}


	public void setBold( boolean bold ) {
		this.bold = bold;
	}


	/**
	 * A pane given here is shown in the label's cell.
	 */
	public Object getData() {
		return data;
	}


	public void setData( Object data ) {
		this.data = data;
	}

}
