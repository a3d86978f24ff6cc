/*
 * Byte validity levels ordered by severity, so combining two keeps the larger value.
 */
package com.cyteto.v20.document;

public interface DocumentValidityTypes {

	public byte VALID = 0;
	public byte WARNINGS = 1;
	public byte INVALID = 2;
	public byte NOT_STORABLE = 99;

}
