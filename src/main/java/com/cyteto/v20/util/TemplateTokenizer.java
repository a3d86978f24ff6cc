/*
 * Finds the first HTML comment whose body, after optional spaces, starts with BSI_, and splits it
 * into a TemplateToken. The words inside the comment become the command and parameters. The text
 * is cut into the part before the comment, the whole comment, and the rest. Returns null if there
 * is no such comment or no closing marker after it.
 */
package com.cyteto.v20.util;

import java.util.StringTokenizer;

public class TemplateTokenizer {

	protected final int REM_START = 4;
	protected final int REM_END = 3;
	
	public TemplateToken firstToken( String text ) {
		int where = 0;
		int before = 0;
		
		boolean found = false;
		while ( !found ) {
			where = text.indexOf( "<!--" , where );
			if ( where == -1 ) {
				return null;
			}
			before = where;
			where += REM_START;
			while ( where < text.length() && text.charAt( where  ) == ' ' ) {
				where ++ ;
			}
			if ( text.startsWith( "BSI_", where ) ) {
				found = true;
			}
		}
		
		int end = text.indexOf( "-->" , where );
		if ( end == -1 ) {
			return null;
		}
		
		TemplateToken htmlToken = new TemplateToken();
		
		// Splits on whitespace from just after "<!--" up to "-->", so leading spaces are skipped
		// and "BSI_..." is always the first word, the command; e.g. "<!-- BSI_X a b -->" gives
		// command BSI_X and parameters a, b.
		StringTokenizer st = new StringTokenizer( 
			text.substring( before + REM_START , end ) );

		htmlToken.command = st.nextToken();
		while ( st.hasMoreTokens() ) {
			htmlToken.parameters.addElement( st.nextToken() );
		}
		
		htmlToken.textBefore = text.substring( 0 , before );
		htmlToken.textBetween = text.substring( before , end + REM_END );
		htmlToken.textAfter = text.substring( end + REM_END );
		
		return htmlToken;
	}
}
