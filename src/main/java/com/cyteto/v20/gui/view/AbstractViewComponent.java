/*
 * Holds the state shared by every view component: a numeric type code, name, geometry, colours,
 * alignment, visibility, opacity, list mode, tooltip and a table name. Each setter just stores its
 * value. Position and size queries read the Geometry, so a component needs a non-null geometry
 * before getX, getY, getColumns or getRows is called. Subclasses pass a fixed type code to a
 * constructor and add their own fields.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.Location;
import com.cyteto.v20.gui.VAlign;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewComponentType;

import java.awt.Color;

public abstract class AbstractViewComponent implements ViewComponent {

	private boolean visible = true;
	private String table;
	private String name;
	private Geometry geometry;

	private String width;
	private String height;
	private int type;
	private Color backgroundColor;
	private Color foregroundColor;
	private boolean opaque = true;
	public boolean listMode = false;
	private HAlign hAlign;
	private String toolTip;
	private VAlign vAlign;


	/**
	 * Stores the type code widened to int; debug and toString narrow it back to byte to look up
	 * the ViewComponentType.
	 */
	public AbstractViewComponent( byte type, String name, Geometry geometry ) {
		this.type = type;
		this.name = name;
		this.geometry = geometry;
	}


	public AbstractViewComponent(
			ViewComponentType type, String name, Geometry geometry ) {
		// Converts the enum to its legacy byte code, so both constructors end with the same stored
		// type.
		this( type.getLegacy(), name, geometry );
	}


	@Override
	public void setName( String name ) {
		this.name = name;
	}


	@Override
	public void setGeometry( Geometry geometry ) {
		this.geometry = geometry;
	}


	@Override
	public void setGeometry( int w, int h, int x, int y ) {
		// Replaces the geometry object rather than changing the current one, so a Geometry
		// returned earlier by getGeometry keeps its old values.
		this.geometry = new Geometry( w, h, x, y );
	}


	@Override
	public void setGeometry( String geometry ) {
		this.geometry = new Geometry( geometry );
	}


	@Override
	public void setWidth( String width ) {
		// Kept apart from the geometry: getColumns and getRows read the geometry, not this string.
		this.width = width;
	}


	@Override
	public void setHeight( String height ) {
		this.height = height;
	}


	public void setType( int type ) {
		this.type = type;
	}


	/**
	 * Ignores its argument; getCaption below always returns null in this class.
	 */
	public void setCaption( String caption ) {}


	@Override
	public void setBackgroundColor( Color backgroundColor ) {
		this.backgroundColor = backgroundColor;
	}


	@Override
	public void setBackgroundColor( Value backgroundColor ) {
		this.backgroundColor = backgroundColor.colorValue();
	}


	@Override
	public void setBackgroundColor( int backgroundColor ) {
		// AWT reads the int as packed RGB with full opacity, e.g. 0xFF0000 gives opaque red.
		this.backgroundColor = new Color( backgroundColor );
	}


	@Override
	public void setForegroundColor( Color foregroundColor ) {
		this.foregroundColor = foregroundColor;
	}


	@Override
	public void setForegroundColor( Value foregroundColor ) {
		this.foregroundColor = foregroundColor.colorValue();
	}


	@Override
	public void setForegroundColor( int foregroundColor ) {
		this.foregroundColor = new Color( foregroundColor );
	}


	@Override
	public void setOpaque( boolean opaque ) {
		this.opaque = opaque;
	}


	@Override
	public void setVisible( boolean visible ) {
		this.visible = visible;
	}


	@Override
	public void setTable( String table ) {
		this.table = table;
	}


	@Override
	public String getName() {
		return name;
	}


	@Override
	public int getX() {
		return geometry.getX();
	}


	@Override
	public int getY() {
		return geometry.getY();
	}


	@Override
	public Geometry getGeometry() {
		return geometry;
	}


	@Override
	public String getWidth() {
		return width;
	}


	@Override
	public String getHeight() {
		return height;
	}


	@Override
	public int getType() {
		return type;
	}


	@Override
	public int getColumns() {
		// Column and row counts are the geometry's width and height.
		return geometry.getW();
	}


	@Override
	public int getRows() {
		return geometry.getH();
	}


	public String getCaption() {
		return null;
	}


	@Override
	public Color getBackgroundColor() {
		return backgroundColor;
	}


	@Override
	public Color getForegroundColor() {
		return foregroundColor;
	}


	@Override
	public boolean getOpaque() {
		return opaque;
	}


	@Override
	public boolean getVisible() {
		return visible;
	}


	@Override
	public String getTable() {
		if ( table == null ) {
			// Falls back to "0" when no table was set, so callers never get null here.
			return "0";
		}
		return table;
	}


	public static String typeName( byte type ) {
		ViewComponentType componentType = ViewComponentType.forLegacy( type );
		// Yields "undefined" for a code with no matching enum, whereas toString writes "unknown
		// type" for the same case.
		return componentType == null ? "undefined" : componentType.toString();
	}


	@Override
	public String debug() {
		StringBuffer result = new StringBuffer();
		result.append( "ViewComponent " + hashCode() );
		result.append( ", " + typeName( (byte) getType() ) );
		result.append( ", Name=" + getName() );
		// Skips the caption when it is null or only whitespace, e.g. "  " is left out.
		if ( getCaption() != null && getCaption().trim().length() > 0 ) {
			result.append( ", Caption=" + getCaption() );
		}
		result.append( ", Geometry=" + getGeometry() );
		result.append( ", Table=" + getTable() );
		return result.toString();
	}


	public static String defaultName( Geometry geometry, String table, String tab ) {
		// Builds the name from the Location text with spaces and double quotes turned into
		// underscores, e.g. a b becomes a_b.
		return new Location( geometry, table, tab ).toString().replace(
				' ', '_' ).replace( '"', '_' );
	}


	@Override
	public void setListMode( boolean listMode ) {
		this.listMode = listMode;
	}


	@Override
	public boolean getListMode() {
		return listMode;
	}


	@Override
	public HAlign getHAlign() {
		return hAlign;
	}


	@Override
	public void setHAlign( HAlign hAlign ) {
		this.hAlign = hAlign;
	}


	@Override
	public String getToolTip() {
		return toolTip;
	}


	@Override
	public void setToolTip( String toolTip ) {
		this.toolTip = toolTip;
	}


	@Override
	public VAlign getVAlign() {
		return vAlign;
	}


	@Override
	public void setVAlign( VAlign vAlign ) {
		this.vAlign = vAlign;
	}


	@Override
	public String toString() {
		ViewComponentType componentType = ViewComponentType.forLegacy(
				(byte) type );
		return ( componentType == null ? "unknown type" : componentType ) + " " +
				name;
	}


}
