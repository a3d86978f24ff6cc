/*
 * Wraps a single parameter text for a macro step; check accepts every value, and getValue and
 * toString both return the stored text.
 */
package com.cyteto.v20.macro.parameter;

import com.cyteto.v20.macro.Parameter;
import com.cyteto.v20.macro.SyntaxException;

public class Simple implements Parameter {

	
	private String value;



	public Simple( final String value ) {
		this.value = value;
	}


	
	public static Simple p( final String value ) {
		return new Simple( value );
	}



	public String getValue() {
		return value;
	}



	@Override
	public void check( final String value ) throws SyntaxException {
	}



	@Override
	public String toString() {
		return value;
	}


	
}
