package com.cyteto.bsm.api.document.legacy;

/**
 * legacy field types for values
 *
 */
public interface LegacyValueType  {

	
	
/**
 * These bytes must match the legacy codes given in ValueType.
 */
byte STRING = (byte) 0;


/**
 * Integer: long, signed 64 bit
 */
byte INTEGER = (byte) 1;


/**
 * Float: double, IEEE 8 byte
 */
byte FLOAT = (byte) 2;
/**
 * DOUBLE is an alias of FLOAT and shares byte 2; ValueType.forLegacy(2) gives FLOAT.
 */
byte DOUBLE = (byte) 2;

/**
 * Boolean value
 */
byte BOOLEAN = (byte) 3;


/**
 * Date without time
 */
byte DATE = (byte) 4;


/**
 * Date time
 */
byte DATETIME = (byte) 5;


/**
 * Time of day
 */
byte TIME = (byte) 6;


byte COLLECTION = (byte) 7;


byte DOCUMENT_LINK = (byte) 8;


}
