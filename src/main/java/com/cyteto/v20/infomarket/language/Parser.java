/*
 * Turns a markup string into a token stream by delegating to a new TokenizerImpl on every call.
 */
package com.cyteto.v20.infomarket.language;

import com.cyteto.v20.idml.IDMLTokenStream;
import com.cyteto.v20.idml.impl.TokenizerImpl;

public class Parser {
	
	public IDMLTokenStream parse( String markup ) {
		
		return new TokenizerImpl().tokenize( markup );
		
	}
	
}
