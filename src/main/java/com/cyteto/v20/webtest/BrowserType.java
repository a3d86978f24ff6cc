/*
 * Lists the supported browsers and picks one from a browser name by its first letter.
 */
package com.cyteto.v20.webtest;

/**
 * Browser types
 * 
 */
public enum BrowserType {

	FIREFOX,
	CHROME,
	IE,
	OPERA;

	/**
	 * Compares only the lowercased first letter, so "chrome" and "C" both give CHROME and any
	 * other letter gives FIREFOX; an empty string throws from charAt.
	 */
	public static BrowserType forName( String browser ) {
		if( browser.toLowerCase().charAt( 0 ) == 'c' ) {
			return CHROME;

		} else if( browser.toLowerCase().charAt( 0 ) == 'i' ) {
			return IE;

		} else if( browser.toLowerCase().charAt( 0 ) == 'o' ) {
			return OPERA;

		} else {
			return FIREFOX;

		}
	}

}
