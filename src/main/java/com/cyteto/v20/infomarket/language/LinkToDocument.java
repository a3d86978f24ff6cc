/*
 * Holds the outcome of resolving a document link: three failure flags that are false until set,
 * and a display name that stays null unless set. getLinkToDocument fills it in, and the formatters
 * read it to choose how a document reference is rendered.
 */
package com.cyteto.v20.infomarket.language;

public class LinkToDocument {

	private boolean accessDenied = false;
	private boolean notFound = false;
	private boolean malformedLink = false;
	private String displayName;
	
	public boolean isAccessDenied() {
		return accessDenied;
	}
	
	public void setAccessDenied( boolean b ) {
		accessDenied = b;
	}
	
	public boolean isNotFound() {
		return notFound;
	}
	
	public void setNotFound( boolean b ) {
		notFound = b;
	}
	
	public boolean isMalformedLink() {
		return malformedLink;
	}
	
	public void setMalformedLink( boolean b ) {
		malformedLink = b;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName( String s ) {
		displayName = s;
	}
	
}
