package com.cyteto.bsm.api.document;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.util.Date;
import java.util.List;

/**
 * Value types for field properties and value literals (which
 * can be entered by the user).
 *
 *
 */
public enum ValueType {

   /**
    * Each legacy byte must stay unique and equal to the matching constant in LegacyValueType,
    * because forLegacy returns the first match.
    */
   STRING( (byte)0,
            String.class ),
   INTEGER( (byte)1,
            Long.class ),

   FLOAT( (byte)2,
           Double.class ),

   BOOLEAN( (byte)3,
            Boolean.class ),

   DATE( (byte)4, PureDate.class ),

   DATETIME( (byte)5, Date.class ),

   TIME( (byte)6, Time.class ),

   COLLECTION( (byte)7,
             List.class ),

   DOCUMENT_LINK( (byte)8, DocumentLink.class );


	private byte legacy;
	private Class<?> javaType;

	ValueType( byte legacy, Class<?> javaType ) {
		this.legacy = legacy;
		this.javaType = javaType;
	}


	public byte toLegacy() {
		return legacy;
	}

	/**
	 * Scans every constant; returns null for a byte that has no type, for example 9, so callers
	 * must check.
	 */
	public static ValueType forLegacy( byte legacy ) {
		for ( ValueType fieldType : ValueType.values() ) {
			if ( fieldType.legacy == legacy ) {
				return fieldType;
			}
		}

		return null;
	}


	/**
	 * This type is assignable from the type of a value (literal or in the database)
	 * @param foundType Type of a literal or a database value
	 * @return True if a property of this type can hold a value of given foundType
	 */
   public boolean isAssignableFrom( ValueType foundType ) {
		// The relation is one-way: FLOAT accepts INTEGER but INTEGER never accepts FLOAT. A null
		// foundType returns false.
		if ( this == foundType ) {
			// Identical
			return true;
		}

		if ( this == FLOAT && foundType != null && foundType.isANumber() ) {
			// Float can hold integer
			return true;
		}

		return false;
	}


	public boolean isANumber() {
		return (this == INTEGER) || (this == FLOAT);
	}


   public Class<?> getJavaType() {
      return javaType;
   }

   
   /**
    * A DOCUMENT_LINK value is held as a String by default; every other type keeps its Java class.
    */
   public Class<?> getDefaultType() {
      return javaType == DocumentLink.class ? String.class : javaType;
   }

}
