/*
 * Writes a site to disk as static HTML and copies its static assets beside it. The one-argument
 * publish builds the site directory, renders the web's start page tree and error page tree through
 * the two-argument form, then runs an Ant Copy of the layout's static content directory into the
 * site directory. Each page goes to one file, whose name comes from WebUtils or from an override,
 * and the page's subpages follow recursively. Directory paths are built from CMSConfig base
 * directories resolved through Fullname.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.ant.AntUtils;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.cms.CMSConfig;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.cms.PageRenderer;
import com.cyteto.v20.cms.Site;
import com.cyteto.v20.cms.SitePublisher;
import com.cyteto.v20.cms.Web;
import com.cyteto.v20.cms.web.WebUtils;
import com.cyteto.v20.datastore.DataNotFoundException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;

public class SitePublisherImpl implements SitePublisher, ApplicationComponent {

	private PageRenderer pageRenderer;
	private CMSConfig config;
	private WebUtils webUtils;
	private ServerConfig serverConfig;


	public SitePublisherImpl(
			CMSConfig config,
			PageRenderer pageRenderer, WebUtils webUtils, ServerConfig serverConfig) {
		this.config = config;
		this.pageRenderer = pageRenderer;
		this.webUtils = webUtils;
		this.serverConfig = serverConfig;

	}



	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.SitePublisher#publish(com.cyteto.v20.cms.Site)
	 */
	@Override
	public void publish( Site site ) throws DataNotFoundException, IOException {

		// The site directory is the publishing base dir plus the cleaned site name; the boolean
		// result of mkdirs is not checked, so a failure shows up later when a page file cannot be
		// opened.
		File siteDir = getSiteDir( site );
		siteDir.mkdirs();

		// getWeb can throw DataNotFoundException, which ends publishing before any page is
		// written.
		Web web = site.getWeb();

		Page page = web.getStartPage();
		if( page != null ) {

			// Writes the start page under its own name and recurses through all its subpages.
			this.publish( site, page, true, null );

			// index files are created only for the start page
			this.publish( site, page, false, "index" );

			// Ten more non-recursive copies of the start page, index-0.html to index-9.html; each
			// call renders the page again instead of copying index.html.
			this.publish( site, page, false, "index-0" );
			this.publish( site, page, false, "index-1" );
			this.publish( site, page, false, "index-2" );
			this.publish( site, page, false, "index-3" );
			this.publish( site, page, false, "index-4" );
			this.publish( site, page, false, "index-5" );
			this.publish( site, page, false, "index-6" );
			this.publish( site, page, false, "index-7" );
			this.publish( site, page, false, "index-8" );
			this.publish( site, page, false, "index-9" );
		}

		page = web.getErrorPage();
		if( page != null ) {

			// The error page tree is published recursively under its own file names, the same way
			// the start page is.
			this.publish( site, page, true, null );

		}

		// Runs after the pages, so the static files land in the root of the site directory next to
		// the HTML; the layout is only looked up at this point, so a missing layout fails after
		// the pages already exist.
		File staticContentDir = getStaticContentDir( site );
		FileSet fileSet = new FileSet();
		fileSet.setDir( staticContentDir );

		Copy copyTask = AntUtils.copyTask();
		copyTask.setTodir( siteDir );
		copyTask.addFileset( fileSet );

		// Ant's execute reports failure with an unchecked BuildException, which is not among the
		// declared exceptions of publish.
		copyTask.execute();

	}



	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.SitePublisher#publish(com.cyteto.v20.cms.Site, com.cyteto.v20.cms.Page, boolean, java.lang.String)
	 */
	@Override
	public void publish( Site site, Page page, boolean recursive, String overrideFilename ) throws DataNotFoundException, IOException {

		File pageFile = getFile( site, page, overrideFilename );
		// FileWriter throws IOException when the parent directory is missing, so the directories
		// are created first.
		new File( pageFile.getParent() ).mkdirs();
		// FileWriter uses the platform default charset, so the bytes of the HTML depend on the JVM
		// settings.
		PrintWriter out = new PrintWriter( new FileWriter( pageFile ) );
		try {
			pageRenderer.render( site, page, out );
		} finally {
			// The writer is closed whether render returns normally or throws.
			out.close();
		}

		if( recursive ) {
			// Depth-first: each subpage is written in full, including its own subpages, before the
			// next one; subpages always use their own file names, never the override.
			Iterator i = page.getSubPages().iterator();
			while( i.hasNext() ) {
				Page subPage = (Page)i.next();
				this.publish( site, subPage, true,  null );
			}
		}

	}



	/**
	 * Returns the output file of a page.
	 *
	 * @param site
	 * @param page
	 * @param overrideFilename file name to use instead of the page's own, if not null
	 * @return the html file inside the site directory
	 */
	private File getFile( Site site, Page page, String overrideFilename ) {

		// With override "index" the result is <siteDir>/index.html; with null the name comes from
		// webUtils.getPageFileName(page), and ".html" is appended in both cases.
		String pageFileName = overrideFilename == null ? webUtils.getPageFileName( page ) : overrideFilename;

		return new File( getSiteDir( site ), pageFileName + ".html" );

	}



	private File getSiteDir( Site site ) {

		// getId and getName go through cleanName; with an unset name the snapshot or entity
		// default value is what reaches cleanName.
		return new File( Fullname.fullname( config.getPublishingBaseDir() ) + "/" + webUtils.cleanName( site.getId(), site.getName() ) );

	}



	private File getStaticContentDir( Site site ) throws DataNotFoundException {

		// The layout's static content dir is taken as relative to the content base dir; getLayout
		// may throw DataNotFoundException.
		return new File( Fullname.fullname( config.getContentBaseDir() ) + "/" + site.getLayout().getStaticContentDir() );

	}


}
