/*
 * Describes one list column: the field it shows, its localized caption, sort order, column type,
 * the formats used to render its cells, and display options such as width, visibility, sorting,
 * editor and URL prefix. The full constructor replaces a missing or blank caption with a default
 * name and computes the hash once from field, caption, sort order and type. equals compares those
 * same four properties. Because the hash is fixed at construction, later calls to setField,
 * setCaption, setSortOrder or setType leave hashCode unchanged. cloneColumn rebuilds the column
 * through the constructor and then copies only some of the setter-only options.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;

public class ListColumn implements Cloneable {
	
	

	/**
	 * Cached value returned by hashCode. It stays 0 for columns built with the no-argument
	 * constructor.
	 */
	private int hashCode;
	
	
	private String urlPrefix;
	
	
	private boolean showSum;
		
	
	private EditorType editorType;
	
	
	private ListLoader listLoader;
	
	
	/**
	 * If this is set to true, then this column's data will be loaded
	 * in full detail when area is expanded in GUI. This needs to be
	 * set on TRUE when column data cannot be determined by server-side
	 * code.
	 */
	private boolean forceLoadOnExpand;
	
	
	
	/**
	 * Leaves field, caption and type null and the hash 0. caption must be set before
	 * getCaption(Application), equals or cloneColumn is used, because they dereference it.
	 */
	protected ListColumn() {
		
	}
	
	
	
	public ListColumn( 
				String attributeName, 
				LocalizeableObject captionLO, 
				SortOrder sortOrder, 
				ValueFormat valueFormat,
				ValueBasedFormats frames,
				ColumnType type,
				String urlPrefix,
				boolean showSum,
				EditorType editorType,
				ListLoader listLoader ) {
		
		setField( attributeName );
		
		// The fallback caption is stored and also feeds the hash below.
		if( ( captionLO == null ) || J.isNull( captionLO.toString() ) ) {
			
			captionLO = Loc.name( "Description" );
			
		}
		setCaption( captionLO );
		
		setSortOrder( sortOrder );
		this.valueFormat = valueFormat;
		this.valueBasedFormats = frames;
		this.type = type;
		this.urlPrefix = urlPrefix;
		this.showSum = showSum;
		this.editorType = editorType;
		this.listLoader = listLoader;
		// String concatenation turns nulls into text. Example: attributeName null gives a key
		// starting "null:", so such columns still get a stable hash.
		this.hashCode = ( "" + attributeName + ":" + captionLO + ":" + sortOrder + ":" + type ).hashCode();
		
	}
	
	
	
	protected String field;
	

	
	/**
	 * When field is null, falls back to the caption's text. Returns null only when both field and
	 * caption are null.
	 */
	public String getField() {

		if( field == null ) {
			
			if( caption != null ) return caption.toString();
			
		}
		
		return field;
		
	}
	
	
	
	public void setField( String attributeName ) {

		this.field = attributeName;
		
	}
	


	/**
	 * The other column's caption is read here with a null Application, from equals.
	 */
	public String getCaption( Application translator ) {
		
		return caption.toString( translator );
		
	}
	
	
	
	public LocalizeableObject getCaption() {
		
		return caption;
		
	}
	
	
	
	public void setCaption( LocalizeableObject caption ) {
		
		this.caption = caption;
		
	}
	


	public SortOrder getSortOrder() {

		return sortOrder;
		
	}
	
	
	
	public void setSortOrder( SortOrder sortOrder ) {

		this.sortOrder = sortOrder;
		
	}
	



	public boolean equals( Object object ) {

		// Equality compares field, caption text, sort order and type only.
		if( !( object instanceof ListColumn ) ) return false;
		ListColumn other = (ListColumn)object;
		// The other column's caption text comes from getCaption(null), while this one's comes from
		// caption.toString(). sortOrder and type are compared with ==, so they match only when
		// they are the same instance.
		return StringUtils.equal( field, other.field, true, true, false ) &&
			   StringUtils.equal( caption.toString(), other.getCaption( null ), true, true, false ) &&
			   ( sortOrder == other.getSortOrder() ) &&
			   ( type == other.getType() );
		
	}
	
	
	
	public int hashCode() {
		
		return hashCode;
		
	}
	


	public String toString() {
		
		return field + ":" + caption + ":" + sortOrder + ":" + type 
				+ " [" + hashCode() + "]";
		
	}
	

	
	/**
	 * Ignores both arguments and returns the column-wide formats.
	 */
	public ValueBasedFormats getValueBasedFormats( ListEntry listEntry, String fieldName ) {
		
		return valueBasedFormats;
		
	}

	
	
	public void setValueBasedFormats( ValueBasedFormats frames ) {
		
		this.valueBasedFormats = frames;
		
	}
	

	
	/**
	 * Ignores both arguments and returns the column-wide format.
	 */
	public ValueFormat getValueFormat( ListEntry listEntry, String fieldName ) {
		
		return this.valueFormat;
		
	}

	
	
	public void setValueFormat( ValueFormat valueFormat ) {
		
		this.valueFormat = valueFormat;
		
	}

	

	public ColumnType getType() {
		
		return type;
		
	}


	
	public void setType( ColumnType type ) {
		
		this.type = type;
		
	}
	
	
	
	private LocalizeableObject caption;

	
	/**
	 * The full constructor overwrites this default with whatever sortOrder it is given, including
	 * null.
	 */
	private SortOrder sortOrder = SortOrder.UNSORTED;
	
	
	private ValueBasedFormats valueBasedFormats;
	
	
	private ValueFormat valueFormat;
	
	
	private ColumnType type;
	
	
	/**
	 * Defaults to 0 until setWidth is called.
	 */
	private int width;
	
	
	
	
	public ListColumn cloneColumn() {
		
		// Running through the constructor recomputes the hash and re-applies the blank-caption
		// fallback. After the width, columnAction, enableColumnMenu, sortable, visible, parent and
		// fieldDescription copies below, enabled, dropDownWidth, forceLoadOnExpand, industrial,
		// serverSide, align, hideable, multiSummaryField and originalField keep their defaults in
		// the clone.
		ListColumn clone = new ListColumn( field, 
				 						   caption, 
				 						   sortOrder, 
				 						   valueFormat,
				 						   valueBasedFormats,
				 						   type,
				 						   urlPrefix,
				 						   showSum,
				 						   editorType,
				 						   listLoader );
		
		clone.setWidth( width );
		clone.setColumnAction( columnAction );
		clone.setEnableColumnMenu( enableColumnMenu );
		clone.setSortable( sortable );
		clone.setVisible( visible );
		clone.setParent( parent );
		clone.setFieldDescription( fieldDescription );
		
		return clone;
		
	}



	/**
	 * Checks only for null, so an empty prefix still counts as having a URL.
	 */
	public boolean hasUrl() {
		
		return ( urlPrefix != null );
		
	}
	
	
	
	public String getUrlPrefix() {
		
		return urlPrefix;
		
	}
	
	
	
	/**
	 * Fixed at construction; no setter changes it.
	 */
	public boolean hasSum() {
		
		return showSum;
		
	}
	
	
	
	public void setWidth( int width ) {
		
		this.width = width;
		
	}
	
	
	
	public int getWidth() {
		
		return width;
		
	}
	
	
	
	public EditorType getEditorType() {
		
		return editorType;
		
	}
	
	
	
	public ListLoader getListLoader() {
		
		return listLoader;
		
	}
	
	
	
	private boolean visible = true;
	
	public boolean getVisible() {
		return visible;
	}

	public void setVisible( boolean visible ) {
		this.visible = visible;
	}

	private boolean sortable = true;
	
	public boolean getSortable() {
		return sortable;
	}

	public void setSortable( boolean sortable ) {
		this.sortable = sortable;
	}

	private boolean enableColumnMenu = true;
	
	public boolean getEnableColumnMenu() {
		return enableColumnMenu;
	}

	public void setEnableColumnMenu( boolean enableColumnMenu ) {
		this.enableColumnMenu = enableColumnMenu;
	}

	
	
	private boolean enabled = true;

	/**
	 * This is different from column menu's "enabled" option!
	 */
	public boolean getEnabled() {
		return enabled;
	}

	
	
	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}

	
	
	private String columnAction;

	public String getColumnAction() {
		return columnAction;
	}

	public void setColumnAction( String columnAction ) {
		this.columnAction = columnAction;
	}
	
	
	/**
	 * Defaults to 0.
	 */
	private int dropDownWidth = 0;
	
	public int getDropDownWidth() {
		return dropDownWidth;
	}

	public void setDropDownWidth( int dropDownWidth ) {
		this.dropDownWidth = dropDownWidth;
	}
	
	
	
	/**
	 * Defaults to false, and cloneColumn does not copy it.
	 */
	public boolean getForceLoadOnExpand() {
		return forceLoadOnExpand;
	}

	
	
	public void setForceLoadOnExpand( boolean forceLoadOnExpand ) {
		this.forceLoadOnExpand = forceLoadOnExpand;
	}
	
	
	
	private boolean industrial = false;
	
	public boolean getIndustrial() {
		return industrial;
	}

	public void setIndustrial( boolean industrial ) {
		this.industrial = industrial;
	}
	
	
	
	/**
	 * Defaults to false, and cloneColumn does not copy it.
	 */
	private boolean serverSide = false;
	
	public boolean getServerSide() {
		return serverSide;
	}

	public void setServerSide( boolean serverSide ) {
		this.serverSide = serverSide;
	}

	
	
	/**
	 * Null until setAlign is called, and cloneColumn does not copy it.
	 */
	private Align align;
	
	public Align getAlign() {
		return align;
	}

	public void setAlign( Align align ) {
		this.align = align;
	}

	
	
	private String parent;
	
	public String getParent() {
		return parent;
	}

	public void setParent( String parent ) {
		this.parent = parent;
	}

	
	
	private Boolean hideable;  // null means "no explicit definition"
	
	public Boolean getHideable() {
		return hideable;
	}

	public void setHideable( Boolean hideable ) {
		this.hideable = hideable;
	}


	
	private FieldDescription fieldDescription;
	
	public FieldDescription getFieldDescription() {
		return fieldDescription;
	}

	public void setFieldDescription( FieldDescription fieldDescription ) {
		this.fieldDescription = fieldDescription;
	}


	
	/**
	 * Null by default, and cloneColumn does not copy it.
	 */
	private String multiSummaryField = null;
	
	public String getMultiSummaryField() {
		return this.multiSummaryField;
	}

	public void setMultiSummaryField( String multiSummaryField ) {
		this.multiSummaryField = multiSummaryField;
	}


	/**
	 * The field a report column was made from.
	 */
	private String originalField = null;

	public void setOriginalField( String originalField ) {
		this.originalField = originalField;
	}

	
	
	
}
