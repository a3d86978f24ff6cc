/*
 * Display settings that MatrixView reads. The icon and caption fill the header. The subtype and
 * duration format decide which SubType, ShowHours, ShowDays and Precision properties each cell
 * field gets. The optional text column count sets the width of every cell field. All values can be
 * changed after construction.
 */
package com.cyteto.v20.gui.matrix;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.v20.common.constants.DurationFormat;

/**
 * Configuration for a MatrixView instance.
 * 
 */
public class MatrixViewConfig {

	/**
	 * When null, MatrixView falls back to a built-in default image.
	 */
	private String icon;
	private String caption;
	/**
	 * When null, no duration properties are written to any cell.
	 */
	private DurationFormat durationFormat;
	/**
	 * When null, no SubType property is set unless a duration format branch sets one.
	 */
	private SubType subType;
	/**
	 * When null, no TextColumns property is set on the cells.
	 */
	private Integer textColumnsX;
	
	/**
	 * @param icon
	 * @param caption
	 * @param subType
	 * @param durationFormat
	 * @param textColumnsX
	 */
	public MatrixViewConfig( 
		String icon, 
		String caption, 
		SubType subType, 
		DurationFormat durationFormat,
		Integer textColumnsX )
	{
		this.icon = icon;
		this.caption = caption;
		this.subType = subType;
		this.durationFormat = durationFormat;
		this.textColumnsX = textColumnsX;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public DurationFormat getDurationFormat() {
		return durationFormat;
	}

	public void setDurationFormat(DurationFormat durationFormat) {
		this.durationFormat = durationFormat;
	}

	public SubType getSubType() {
		return subType;
	}

	public void setSubType(SubType subType) {
		this.subType = subType;
	}

	public Integer getTextColumnsX() {
		return textColumnsX;
	}

	public void setTextColumnsX(Integer textColumnsX) {
		this.textColumnsX = textColumnsX;
	}
	
}
