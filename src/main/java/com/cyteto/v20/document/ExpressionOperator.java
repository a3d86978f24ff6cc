package com.cyteto.v20.document;

public enum ExpressionOperator {

	ADD( Expressions.ADD, "+", true ),
	SUB( Expressions.SUB, "-", true ),
	MUL( Expressions.MUL, "*", true ),
	DIV( Expressions.DIV, "/", true ),
	MOD( Expressions.MOD, "%", true ),
	POW( Expressions.POW, "^", true ),

	NEG( Expressions.NEG, "!", false ),

	LOWER( Expressions.LOWER, "lower", false ),
	UPPER( Expressions.UPPER, "upper", false ),
	TRIM( Expressions.TRIM, "trim", false );
	
	
	private byte legacy;
	private String text;
	private boolean binary;

	ExpressionOperator( byte legacy, String text, boolean binary ) {
		this.legacy = legacy;
		this.text = text;
		this.binary = binary;
	}
	
	
	public byte getLegacy() {
		return legacy;
	}
	
	
	public String getText() {
		return text;
	}
	
	
	public boolean isBinary() {
		return binary;
	}
	
	
	public boolean isUnary() {
		// SUB is both binary and unary; every other operator is one or the other.
		if( this == SUB ) return true;
		return !binary;
	}
	

	/**
	 * Returns the enum value for a given legacy operator.
	 * Throws an IllegalArgumentException in case the legacy constant is not valid.
	 */
	public static ExpressionOperator forLegacy( byte legacy ) {
		
		// This is a linear scan, and the first match wins, so legacy codes must stay unique.
		for( ExpressionOperator o : values() ) {
			if( o.legacy == legacy ) return o;
		}
		
		throw new IllegalArgumentException( "Illegal legacy constant " + legacy 
				+ " for enumeration " + ExpressionOperator.class.getSimpleName() );
	}
	

	/**
	 * Returns the enum value for a given textual form of the operator.
	 * Throws an IllegalArgumentException in case the textual form is not valid.
	 */
	public static ExpressionOperator forText( String text ) {
		
		for( ExpressionOperator o : values() ) {
			// Matching ignores case, so "LOWER" and "lower" both map to LOWER.
			if( o.text.equalsIgnoreCase( text )) return o;
		}
		
		throw new IllegalArgumentException( "Illegal text form " + text 
				+ " for enumeration " + ExpressionOperator.class.getSimpleName() );
	}


	@Override
	public String toString() {
		return getText();
	}
}
