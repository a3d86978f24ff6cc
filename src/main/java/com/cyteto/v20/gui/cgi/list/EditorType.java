/*
 * Picks the editor kind for a document field or a value type.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.document.template.DocumentField;

public enum EditorType {

	Text,
	
	Date,
	
	DateTime,
	
	Number,
	
	Selectfield,
	
	Checkbox,
	
	None,
	
	DocumentLink,
	
	Time;
	
	
	public static EditorType forField( DocumentField field ) {
		return forField( field, false );
		}
	
	/**
	 * A null field gives None, as does a disabled one unless forceType is set; otherwise a value
	 * selection gives Selectfield whatever the type, and other fields map through their legacy
	 * type.
	 */
	public static EditorType forField( DocumentField field, boolean forceType ) {
		
		if( field == null ) {
			return None;
			}
		
		if( field.isEnabled() == false && !forceType ) {
			return None;
			}
		
		if( field.hasValueSelection() ) {
			return Selectfield;
			}
		else {
			return forType( ValueType.forLegacy( field.getType() ) );
			}
		}
	
	
	/**
	 * Float and integer both map to Number; any type not tested below, null included, gives None.
	 */
	public static EditorType forType( ValueType type ) {
		
		if( type == ValueType.DATE 
			) {
			return Date;
			}
		if( type == ValueType.DATETIME
			) {
			return DateTime;
			}
		if( type == ValueType.TIME
			) {
			return Time;
			}
		if( type == ValueType.STRING 
				) { 
			return Text;
			}
		if( type == ValueType.BOOLEAN ) {
			return Checkbox;
			}
		if( type == ValueType.FLOAT 
				) {
			return Number;
			}
		if( type == ValueType.INTEGER ) {
			return Number;
			}
		
		return None;
		}
	
}
