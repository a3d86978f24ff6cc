/*
 * Catalogues the known document-level properties, each pairing a readable description with the
 * ValueSpectrum that bounds its values and an optional default Value. The event properties
 * (AfterInsert through BeforeDelete, and ValidityChecking) default to a string of the form
 * actionEvent:<event name>, whose prefix is the name of CommandType's actionEvent constant. Each
 * ClassName and FieldName property has no default, so getDefaultValue returns null for it and
 * callers must handle that.
 */
package com.cyteto.bsm.api.document;

import com.cyteto.v20.document.Value;

/**
 *
 * Known document properties with description, value spectrum and default value.
 *
 */
public enum DocumentProperty {

   /**
    * Each event default is a Value built once, when the enum class is initialised, and
    * getDefaultValue hands that same instance to every caller.
    */
   AfterInsert( "Action to be performed for event 'AfterInsert'",
                ValueSpectrum.ActionCommand, new Value( "actionEvent:AfterInsert" ) ),

   AfterUpdate( "Action to be performed for event 'AfterUpdate'",
                ValueSpectrum.ActionCommand, new Value( "actionEvent:AfterUpdate" ) ),

   AfterDelete( "Action to be performed for event 'AfterDelete'",
                ValueSpectrum.ActionCommand, new Value( "actionEvent:AfterDelete" ) ),

   BeforeInsert( "Action to be performed for event 'BeforeInsert'",
                 ValueSpectrum.ActionCommand, new Value( "actionEvent:BeforeInsert" ) ),

   BeforeUpdate( "Action to be performed for event 'BeforeUpdate'",
                 ValueSpectrum.ActionCommand, new Value( "actionEvent:BeforeUpdate" ) ),

   BeforeDelete( "Action to be performed for event 'BeforeDelete'",
                 ValueSpectrum.ActionCommand, new Value( "actionEvent:BeforeDelete" ) ),

   /**
    * The ClassName properties (ConditionalRowActions, DocumentActionListener, ViewActionListener)
    * all take null as their default.
    */
   ConditionalRowActions(
                   "Class which can calculate row actions based on the current row values.",
                   ValueSpectrum.ClassName,
                   null ),

   Created( "Name of the field which contains the document creation date",
            ValueSpectrum.FieldName, null ),

   CreatedBy( "Name of the field which contains the document creator",
              ValueSpectrum.FieldName, null ),

   DocumentActionListener(
                   "Class which implements backend actions (template actions)", ValueSpectrum.ClassName, null ), 

   FlagField( "Name of field which contains the BSM flag for this document", ValueSpectrum.FieldName,
              null ),

   LastModified( "Name of the field which contains the last modification date of the document",
                 ValueSpectrum.FieldName, null ),

   StateField( "Name of the field which contains the document state",
               ValueSpectrum.FieldName, null ),

   LastModifiedBy(
                   "Name of the field which contains the user last modified the document", ValueSpectrum.FieldName, null ), 
   ViewActionListener(
                   "Class which implements frontend actions (view actions)",
                   ValueSpectrum.ClassName,
                   null ),

   /**
    * ValidityChecking is the one ActionCommand property outside the insert/update/delete group,
    * yet its default follows the same pattern, giving actionEvent:ValidityChecking.
    */
   ValidityChecking( "Action to be performed for event 'ValidityChecking'", ValueSpectrum.ActionCommand,
                     new Value( "actionEvent:ValidityChecking" ) );

	
	private String description;
	private ValueSpectrum valueSpectrum;
	private Value defaultValue;


	/**
	 * Stores the three attributes unchecked; defaultValue may be null, and description and
	 * valueSpectrum are set to non-null values in every constant above.
	 */
	DocumentProperty( String description, ValueSpectrum valueSpectrum, Value defaultValue )  {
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
