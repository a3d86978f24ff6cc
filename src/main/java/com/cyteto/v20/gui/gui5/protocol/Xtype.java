/*
 * Lists the widget types the GUI protocol uses for fields, each tied to a legacy byte code that
 * several types may share. getXtype starts from the code of the field's value type, resolves it to
 * the first constant with that code, then narrows the result by the field's configuration. The
 * is-methods test membership in fixed groups of constants.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.gui.FieldDescription;

public enum Xtype {
	/**
	 * Constant order matters because forLegacy returns the first match. Codes 1, 2, 0, 7 and -1
	 * resolve to INTEGER, FLOAT, STRING, COLLECTION and UPLOAD, and reordering the constants
	 * changes those results.
	 */
	BOOLEAN( ( byte )3 ),

	INTEGER( ( byte )1 ),
	COLOR( ( byte )1 ),

	FLOAT( ( byte )2 ),
	DURATION( ( byte )2 ),
	MONEY( ( byte )2 ),

	STRING( ( byte )0 ),
	PASSWORD( ( byte )0 ),
	AREA( ( byte )0 ),
	HTML( ( byte )0 ),
	HREF( ( byte )0 ),
	RAW( ( byte )0 ),
	IMAGE( ( byte )0 ),

	DATE( ( byte )4 ),

	DATETIME( ( byte )5 ),

	TIME( ( byte )6 ),

	DOCUMENT_LINK( ( byte )8 ),

	COLLECTION( ( byte )7 ),
	SELECTOR( ( byte )7 ),
	TREE( ( byte )7 ),

	UPLOAD( ( byte )-1 ),
	LABEL( ( byte )-1 ),
	BUTTON( ( byte )-1 ),
	MENU( ( byte )-1 );

	private byte legacy;

	private Xtype( final byte legacy ) {
		this.legacy = legacy;
	}

	byte toLegacy() {
		return legacy;
	}

	boolean isBoolean() {
		return this == BOOLEAN;
	}

	/**
	 * Only INTEGER and FLOAT count, not COLOR, DURATION or MONEY.
	 */
	boolean isNumber() {
		return this == INTEGER || this == FLOAT;
	}

	/**
	 * RAW and IMAGE share code 0 but are not counted as strings.
	 */
	boolean isString() {
		return this == STRING || this == PASSWORD || this == AREA || this == HTML || this == HREF;
	}

	boolean isDate() {
		return this == DATE;
	}

	boolean isDateTime() {
		return this == DATETIME;
	}

	boolean isTime() {
		return this == TIME;
	}

	boolean isLink() {
		return this == DOCUMENT_LINK;
	}

	public boolean isList() {
		return this == COLLECTION || this == SELECTOR || this == TREE;
	}

	// Returns the first type with the given legacy code, or null
	public static Xtype forLegacy( final byte legacy ) {

		for( final Xtype fieldType : values() ) {
			if( fieldType.legacy == legacy ) {
				return fieldType;
			}
		}

		return null;
	}

	/**
	 * Unlike the instance method, this accepts null and returns false for it.
	 */
	public static boolean isList( final Xtype type ) {
		return type == COLLECTION || type == SELECTOR || type == TREE;
	}

	public static Xtype getXtype( final FieldDescription config ) {

		// An unknown code falls back to STRING and then goes through the STRING refinements below.
		Xtype xtype = forLegacy( config.getValueType().toLegacy() );
		if( xtype == null )
			xtype = STRING;

		if( xtype == INTEGER ) {

			// A value selection takes precedence over the color subtype, so such a field becomes
			// STRING.
			if( config.hasValueSelection() ) {
				xtype = STRING;
			} else if( config.getSubType() == SubType.COLOR ) {
				xtype = COLOR;
			}
		} else if( xtype == FLOAT ) {

			// For example, code 2 with subtype MONEY resolves to FLOAT first, then to MONEY.
			final SubType subType = config.getSubType();
			if( subType == SubType.DURATION ) {
				xtype = DURATION;
			} else if( subType == SubType.MONEY ) {
				xtype = MONEY;
			}
		} else if( xtype == STRING ) {

			// The first matching check wins, so a secret upload field becomes UPLOAD, not
			// PASSWORD.
			if( config.isUpload() ) {
				xtype = UPLOAD;
			} else if( config.getSecret() ) {
				xtype = PASSWORD;
			} else if( config.isLink() || config.getLinkPrefix() != null ) {
				xtype = HREF;
			} else if( config.isHtmlEditor() ) {
				xtype = HTML;
			}

		} else if( xtype == COLLECTION ) {
			if( config.isUpload() ) {
				xtype = UPLOAD;
			} else if( config.isSelectBox() && config.hasValueSelection() ) {
				xtype = SELECTOR;
			}
		}

		return xtype;
	}
}
