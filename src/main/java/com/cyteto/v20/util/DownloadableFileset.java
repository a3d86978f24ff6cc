/*
 * Ties a Fileset to a URL: the superclass gets the location that FileServlet.resolveLink derives
 * from the application and URL, and the URL itself is kept for getURL.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.FileServlet;

/**
 * A fileset that is temporarily downloadable via a link.
 */
public class DownloadableFileset extends Fileset {

	
	
	private String url;
	
	
	
	public DownloadableFileset( String url, Application application, boolean tempFiles) {
		super( FileServlet.resolveLink( application, url), tempFiles);
		
		this.url = url;
	}
	
	public DownloadableFileset( String url, Application application, Fileset fileset, Boolean tempFiles) {
		this( url, application, fileset, tempFiles.booleanValue());
	}
	
	/**
	 * Moves every entry of the given fileset into this one and then clears the source, so
	 * afterwards the entries are held only here.
	 */
	public DownloadableFileset( String url, Application application, Fileset fileset, boolean tempFiles) {
		this( url, application, tempFiles);
		
		for (int i=0; i<fileset.size(); i++) {
			files.add( fileset.get( i));
		}
		
		fileset.clear();
	}
	
	public String getURL() {
		return url;
	}
}
