/*
 * Byte codes for each expression operator; ExpressionOperator maps them to text.
 */
package com.cyteto.v20.document;

public interface Expressions {

	byte ADD = 0;
	byte SUB = 1;
	byte MUL = 2;
	byte DIV = 3;
	byte MOD = 4;
	byte POW = 5;
	
	byte NEG = 6;
	
	byte LOWER = 7;
	byte UPPER = 8;
	byte TRIM = 9;
}
