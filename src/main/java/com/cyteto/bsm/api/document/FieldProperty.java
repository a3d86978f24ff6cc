/*
 * Catalogues the known field-level properties, each with a description, the ValueSpectrum its
 * values must fall in, and an optional default Value. The TrueOrFalse switches default to
 * Value.TRUE() or Value.FALSE(), except Unicode, which has no default. Every other spectrum here
 * has a null default, so callers of getDefaultValue must expect null.
 */
package com.cyteto.bsm.api.document;

import com.cyteto.v20.document.Value;

/**
 *
 * Known field properties with description, value spectrum and default value.
 *
 */
public enum FieldProperty {

   /**
    * Its ListOfDocumentTypes spectrum allows several types joined by commas; the null default
    * leaves it unset.
    */
   AllowedDocumentType(
           "Type of documents which may be linked here. If multiple: comma separated list.",
           ValueSpectrum.ListOfDocumentTypes,
           null ),

   BackLink(
           "Field in linked document which contains link back to this document",
           ValueSpectrum.FieldName,
           null ),

	Caption( "Field caption", 
		      ValueSpectrum.Caption,
             null ),

   Collection( "Name of collection of available values for field.", ValueSpectrum.CollectionName,
               null ),

   ColumnConfig( "Columns of a grid field.", ValueSpectrum.ColumnConfig, null ), 

   /**
    * Descriptive and ShowInSearchResult both use the OrderParamater spectrum, a position number,
    * and neither has a default.
    */
   Descriptive(
           "If and on which position should this value be displayed in document name. Give a index number.",
           ValueSpectrum.OrderParamater,
           null ),

   /**
    * Enabled and Visible are the only properties that default to true; every other TrueOrFalse
    * switch except Unicode defaults to false.
    */
   Enabled( "Field is editable", ValueSpectrum.TrueOrFalse, Value.TRUE() ), 

   FieldSet( "Name of field set in which this field will be grouped", ValueSpectrum.FielSetName, null ), 

   ForceReadOnlyList(
                   "In gui5 force a list to be NOT editable", ValueSpectrum.TrueOrFalse, Value.FALSE() ), 
   ForeignKeyName(
           "Name of sql foreign key constraint. The default name is FK_documentType_fieldName.",
           ValueSpectrum.SqlIdentifier,
           null ),

   FullWidth(
                   "Show list in full width of view",
                   ValueSpectrum.TrueOrFalse,
                   Value.FALSE() ),

   MustBeInCollection( "Value of field must be an entry in its dropdown collection",
           ValueSpectrum.TrueOrFalse,
           Value.FALSE() ),

   OpenAction(
           "Action to be performed when an entry of the list field is clicked (Default is opening the row entry document)",
           ValueSpectrum.ActionCommand, null ), 

   RelationName( "Name of sql relation. The default name is the field name.", ValueSpectrum.SqlIdentifier, null ),

   ShowInSearchResult( "If and on which position should this value be displayed in search result. Give a column number.",
           ValueSpectrum.OrderParamater,
           null ),

	Size( "Size of text fields",
	      ValueSpectrum.Size,
             null ),
	
   Query( "Name of query or idql query", ValueSpectrum.QuerySpecification, null ),

   UnspecifiedLinkType(
                   "Type of linked documents in this field is not specified. Any type is allowed.",
                   ValueSpectrum.TrueOrFalse,
                   Value.FALSE() ), 

   /**
    * Unicode is the only TrueOrFalse property with a null default, so a caller cannot tell true or
    * false from it without checking for null.
    */
   Unicode(
              "MS SQL supports unicode columns (nchar, nvarchar, ntext). Usually this is configured in the datastore. But if you want to override this for some columns, define it here.",
              ValueSpectrum.TrueOrFalse,
              null ), 

   Visible( "Field is visible", ValueSpectrum.TrueOrFalse, Value.TRUE() );

	private String description;
	private ValueSpectrum valueSpectrum;
	private Value defaultValue;

	
	/**
	 * Stores the three attributes unchecked; defaultValue may be null, as it is for every property
	 * outside the TrueOrFalse spectrum.
	 */
	FieldProperty( String description, ValueSpectrum valueSpectrum, Value defaultValue )  {
		this.description = description;
		this.valueSpectrum = valueSpectrum;
		this.defaultValue = defaultValue;
	}


	public String getDescription() {
		return description;
	}


	public ValueSpectrum getValueSpectrum() {
		return valueSpectrum;
	}


	public Value getDefaultValue() {
		return defaultValue;
	}



}
