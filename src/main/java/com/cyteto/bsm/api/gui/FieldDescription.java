/*
 * Carries the display settings of one form field as a serialisable bean: value and default types,
 * caption, list and column configuration, number and time-unit formatting, link settings and
 * several flags. Each property is a plain getter/setter pair with no checking, so unset object
 * fields stay null and callers must test them. Identity rests on name alone: equals, hashCode and
 * toString read only name, so two descriptions that share a name but differ in every setting are
 * equal and collide in a set or as map keys.
 */
package com.cyteto.bsm.api.gui;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.locale.LocalizeableObject;

import java.io.Serializable;

public class FieldDescription implements Serializable {


   /**
    * Fixed serialization version, so Java does not derive one from the class layout; a field
    * change that breaks compatibility with stored instances needs a new value.
    */
   private static final long serialVersionUID = 1L;
   private String            name;
   private String            unit;
   private Integer           textRows;
   private Integer           textColumns;
   /**
    * valueType and defaultType are separate fields with independent setters, and nothing here
    * keeps them consistent.
    */
   private ValueType         valueType;

	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	
	public String getUnit() {
		return unit;
	}

	
	public void setUnit(String unit) {
		this.unit = unit;
	}

	
	public Integer getTextRows() {
		return textRows;
	}

	
	public void setTextRows(Integer textRows) {
		this.textRows = textRows;
	}

	
	public Integer getTextColumns() {
		return textColumns;
	}

	
	public void setTextColumns(Integer textColumns) {
		this.textColumns = textColumns;
	}

	
	public ValueType getValueType() {
		return valueType;
	}

	
	public void setValueType(ValueType fieldType) {
		this.valueType = fieldType;
	}


	/**
	 * Fields are declared next to their accessors. upload, htmlEditor, secret and showMonths start
	 * false, while showHours and showDays start true.
	 */
	private boolean           upload     = false;

	
	public boolean isUpload() {
		return upload;
	}

	
	public void setUpload( boolean upload ) {
		this.upload = upload;
	}


	private boolean       htmlEditor = false;
	/**
	 * With no initialiser, these take Java defaults: false for selectBox and valueSelection, and
	 * null for every object reference.
	 */
	private boolean       selectBox;
	private SubType       subType;
	private Buttons       buttons;
	private LocalizeableObject       caption;
	private ValueType     defaultType;
	private ListConfig    listConfig;
	private String        stateId;
	private String        allowedDocumentType;
	private ColumnConfig  columnConfig;
	private String        numberFormat;
	private boolean       valueSelection;
	

	
	public boolean isHtmlEditor() {
		return htmlEditor;
	}

	
	public void setHtmlEditor( boolean htmlEditor ) {
		this.htmlEditor = htmlEditor;
	}

	
	public boolean isSelectBox() {
		return selectBox;
	}

	
	public void setSelectBox( boolean selectBox ) {
		this.selectBox = selectBox;
	}

	
	public SubType getSubType() {
		return subType;
	}

	
	public void setSubType( SubType subType ) {
		this.subType = subType;
	}

	
	public Buttons getButtons() {
		return buttons;
	}

	
	public void setButtons( Buttons buttons ) {
		this.buttons = buttons;
	}

	
	public LocalizeableObject getCaption() {
		return caption;
	}

	
	public void setCaption( LocalizeableObject caption ) {
		this.caption = caption;
	}

	
	public ValueType getDefaultType() {
		return defaultType;
	}

	
	public void setDefaultType( ValueType defaultType ) {
		this.defaultType = defaultType;
	}

	
	public ListConfig getListConfig() {
		return listConfig;
	}

	
	public void setListConfig( ListConfig listConfig ) {
		this.listConfig = listConfig;
	}

	
	public String getStateId() {
		return stateId;
	}

	
	public void setStateId( String stateId ) {
		this.stateId = stateId;
	}

	
	public String getAllowedDocumentType() {
		return allowedDocumentType;
	}

	
	public void setAllowedDocumentType( String allowedDocumentType ) {
		this.allowedDocumentType = allowedDocumentType;
	}


	public ColumnConfig getColumnConfig() {
		return columnConfig;
	}


	public void setColumnConfig( ColumnConfig columnConfig ) {
		this.columnConfig = columnConfig;
	}


	public String getNumberFormat() {
		return numberFormat;
	}


	public void setNumberFormat( String numberFormat ) {
		this.numberFormat = numberFormat;
	}

	public boolean hasValueSelection() {
		return valueSelection;
	}
	
	public void setValueSelection( boolean valueSelection ) {
	   this.valueSelection = valueSelection;
	}
	

   /**
    * These time-unit switches are read through showHours(), showDays() and showMonths(), not
    * is-prefixed getters, so bean introspection that expects is/get names will not list them as
    * properties.
    */
   private boolean showHours = true;
	public boolean showHours() {
		return showHours;
	}

	
	public void setShowHours( boolean showHours ) {
		this.showHours = showHours;
	}

	private boolean showDays = true;
	public boolean showDays() {
		return showDays;
	}

	
	public void setShowDays( boolean showDays ) {
		this.showDays = showDays;
	}

	/**
	 * Defaults to 8; as a double it also accepts fractional values such as 7.5.
	 */
	private double hoursPerDay = 8;
	public double getHoursPerDay() {
		return hoursPerDay;
	}

	
	public void setHoursPerDay( double hoursPerDay ) {
		this.hoursPerDay = hoursPerDay;
	}

	private boolean showMonths = false;
	/**
	 * precision is an Integer, so null can stand for unset, which the primitive booleans cannot
	 * express.
	 */
	private Integer precision;
	public boolean showMonths() {
		return showMonths;
	}

	
	public void setShowMonths( boolean showMonths ) {
		this.showMonths = showMonths;
	}


	public Integer getPrecision() {
		return precision;
	}


	public void setPrecision( Integer precision ) {
		this.precision = precision;
	}


	private boolean secret = false;
	private Integer size;
	/**
	 * Bean introspection pairs the getter isLink() with a property named link and looks for
	 * setLink, so it sees that property as read-only despite setIsLink.
	 */
	private boolean isLink;
	private String linkPrefix;
	private String selectionGroupSeparator;


	public boolean getSecret() {
		return secret;
	}

	
	public void setSecret( boolean secret ) {
		this.secret = secret;
	}

	
	public Integer getSize() {
		return size;
	}

	
	public void setSize( Integer size ) {
		this.size = size;
	}
	
	public boolean isLink() {
		return isLink;
	}
	
	public void setIsLink( boolean isLink ) {
		this.isLink = isLink;
	}
	
	public String getLinkPrefix() {
		return linkPrefix;
	}
	
	public void setLinkPrefix( String linkPrefix ) {
		this.linkPrefix = linkPrefix;
	}


   public String getSelectionGroupSeparator() {
      return selectionGroupSeparator;
   }


   public void setSelectionGroupSeparator( String selectionGroupSeparator ) {
      this.selectionGroupSeparator = selectionGroupSeparator;
   }
   
   /**
    * Returns the name alone, which is null for an unnamed instance.
    */
   public String toString() {
   	return name;
   }
   
   /**
    * An unnamed instance hashes to zero, consistent with equals, which treats all unnamed instances
    * as equal.
    */
   public int hashCode() {
   	return name == null ? 0 : name.hashCode();
   }
   
   /**
    * Any object that is not a FieldDescription, including null, gives false; subclasses pass the
    * instanceof test and are compared by name too.
    */
   public boolean equals( Object other ) {
   	if ( other instanceof FieldDescription ) {
   		return J.equal( name, ((FieldDescription) other).name );
   	}
   	else {
   		return false;
   	}
   }


	/**
	 * tooltip is a plain optional string; it defaults to null and takes no part in equals or
	 * hashCode.
	 */
	private String tooltip;


	public String getTooltip() {
		return tooltip;
	}


	public void setTooltip( String tooltip ) {
		this.tooltip = tooltip;
	}
   
   
}
