/*
 * Holds a selenium flag read from the bsm.selenium system property, and turns field names into
 * Selenium_-prefixed CSS class names.
 */
package com.cyteto.v20.webtest;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Webtest {

	public static boolean SELENIUM = Value.toBoolean( System.getProperty( "bsm.selenium", "false" ) );

	/**
	 * Matches a first character that is not a letter, or any character other than letters, digits,
	 * underscore and hyphen. Each match becomes an underscore, so "1a.b" becomes "_a_b".
	 */
	private static Pattern invalidCssClass = Pattern.compile( "(^[^a-z])|([^_a-z0-9-])", Pattern.CASE_INSENSITIVE );


	/**
	 * Cleans a name so it's a valid css class.
	 */
	public static String cleanCssClassName( String name ) {

		Matcher matcher = null;

		synchronized( invalidCssClass ) {
			matcher = invalidCssClass.matcher( name );
		}

		return matcher.replaceAll( "_" );
	}


	public static String cssForField( String name ) {

		String seleniumId = null;

		if( name.indexOf( ".Field." ) == -1 ) {
			seleniumId = J.afterLast( name, "." );
		} else {
			seleniumId = J.afterFirst( name, ".Field." );
		}

		return "Selenium_" + Webtest.cleanCssClassName( seleniumId );
	}

}
