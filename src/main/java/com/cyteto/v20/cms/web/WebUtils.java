/*
 * Application-scoped helpers for CMS pages. They build page file names and .html links, find a
 * sub-page by name, run IDQL queries into DataTable objects, and turn newlines into <br>.
 * TextFormatter calls createLink and replaceBreaks while rendering tokens. Time and queries go
 * through the Application given at construction.
 */
package com.cyteto.v20.cms.web;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class WebUtils implements ApplicationComponent {
	
	
	
	private static final Logger logger = Logger.getLogger("bsm.cms");
	private Application application;
	
	
	public WebUtils(Application application) {
		
		this.application = application;
		
	}
	
	
	public DateTime now() {
		return application.getLocalTime().now();
	}
	
	
	public String createLink(Page page) {
		
		// A null page is logged as fatal and gets an empty link, which becomes an empty href in
		// TextFormatter.
		if (page == null) {
			
			BsmLogger.logger.fatal("Cannot create link to null page");
			return "";
			
		}
		
		return getPageFileName(page)+".html";
		
	}
	
	
	/**
	 * The name is cleaned by FileUtils.cleanFileName, then umlauts and ß are spelled out and
	 * whitespace becomes underscores, with the id in front. If cleanFileName leaves the characters
	 * alone, id "12" and name "Über uns" give "12_Ueber_uns".
	 */
	public String cleanName(String id, String name) {
		
		String filename = FileUtils.cleanFileName(name);
		filename = StringUtils.replace(filename, "ü", "ue");
		filename = StringUtils.replace(filename, "Ü", "Ue");
		filename = StringUtils.replace(filename, "ö", "oe");
		filename = StringUtils.replace(filename, "Ö", "Oe");
		filename = StringUtils.replace(filename, "ä", "ae");
		filename = StringUtils.replace(filename, "Ä", "Ae");
		filename = StringUtils.replace(filename, "ß", "ss");
		
		filename = 
			filename.replace(' ', '_')
				.replace('\t', '_').replace('\r', '_').replace('\n', '_');
		
		return id+"_"+filename;
		
	}
	
	
	public String getPageFileName(Page page) {
		// The cleaned name is fitted to 35 characters by cutToFit with an empty suffix; createLink
		// adds ".html" after that, so a link can be longer than 35 characters.
		return StringUtils.cutToFit(cleanName(page.getId(), page.getName()), 35, StringUtils.CUT_END, "");
	}
	
	
	public Page getSub(Page parent, String subName) {
		
		// A linear scan by exact name: with duplicate names the first match in iteration order
		// wins. If nothing matches, a fatal message is logged and null is returned.
		Iterator i = parent.getSubPages().iterator();
		while (i.hasNext()) {
			Page subPage = (Page)i.next();
			if (subPage.getName().equals(subName)) {
				return subPage;
			}
		}

		BsmLogger.logger.fatal(
			"Cannot load sub page '" + subName + "' from page " + parent
		);
		
		return null;
		
	}
	
	
	public DataTable query(String querySpec) {
		
		// A null spec becomes empty. Any spec without the "IDQL:" prefix, and any spec that fails
		// to parse, leaves query null and yields an empty DataTable.
		if (querySpec == null) {
			querySpec = "";
		} else {
			querySpec = querySpec.trim();
		}
		
		Query query = null;
		
		if (querySpec.startsWith("IDQL:")) {
			
			// The spec is trimmed both before and after the prefix is removed, so "  IDQL:  X "
			// becomes "X".
			querySpec = StringUtils.after(querySpec, "IDQL:").trim();
			
			try {
				query = QueryManager.parse(querySpec, application, true);
			} catch (ParseException ex) {
				logger.error("Error in IDQL query", ex);
			}
			
		}
		
		DataTable result;
		
		if (query == null) {
			
			result = new DataTable();
			
		} else {
			
			DocumentTemplate template = 
				application.getTemplate(query.getType());
			
			CollectionDocument documents = application.perform(query);
			
			result = new DataTable(template, documents);
			
		}
			
		return result;
		
	}
	
	
	/**
	 * prepare and webBreaks both just delegate to replaceBreaks.
	 */
	public String prepare(String text) {
		return replaceBreaks(text);
	}
	
	
	public String webBreaks(String text) {
		return prepare(text);
	}
	
	
	public String replaceBreaks(String text) {
		// Null becomes "" and only "\n" is replaced, so "a\r\nb" becomes "a\r<br>b".
		return text == null ? "" : StringUtils.replace(text, "\n", "<br>");
	}	
	
	
	/**
	 * @return true if the file name has a gif, jpg, jpeg or png extension
	 */
	public static boolean isImage(String mediaFileName) {
	
		if (mediaFileName == null) {
			return false;
		}

		// The name is lowercased first, so "PHOTO.JPG" counts as an image.
		mediaFileName = mediaFileName.toLowerCase();
		return 
			mediaFileName.endsWith(".gif") ||
			mediaFileName.endsWith(".jpg") ||
			mediaFileName.endsWith(".jpeg") ||
			mediaFileName.endsWith(".png");

	}


}
