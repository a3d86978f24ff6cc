/*
 * Base for server-side plugin instances that answer ExtJS requests. Each instance carries its
 * owning application, a numeric id and a document link, and subclasses implement the json, commit
 * and close handlers. ExtPlugins creates instances reflectively through the three-argument
 * constructor and stores each one under the string form of its id. Its closeBackend drops an
 * instance only when close returns true.
 */
package com.cyteto.v20.ajax.extjs.plugin;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ExtPlugin {

	private Application application;

	/**
	 * Sequential id under which this plugin instance is kept, until it
	 * is closed.
	 */
	private Long jsonid;

	/**
	 * A link to the referenced entity within the document-space.
	 */
	private DocumentLink link;

	/**
	 * Starts as null and changes only when a subclass calls setFolder.
	 */
	private String folder = null;

	public ExtPlugin(
		Application application,
		Long jsonid,
		DocumentLink link ) {

		this.application = application;
		this.jsonid = jsonid;
		this.link = link;

	}

	public Application getApplication() {

		return application;

	}

	public long getJsonId() {

		return jsonid;

	}

	public void setJsonId( long jsonId ) {

		this.jsonid = jsonId;

	}

	public DocumentLink getDocumentLink() {

		return link;

	}

	public String getFolder() {

		return folder;

	}

	protected void setFolder( String folder ) {

		this.folder = folder;

	}

	public abstract void json(
		String eventId,
		HttpServletRequest request,
		HttpServletResponse response,
		GuiRuntime runtime );


	public abstract void commit( 
		String eventId, 
		HttpServletRequest request, 
		HttpServletResponse response, 
		GuiRuntime runtime );

	public abstract boolean close( 
		String eventId, 
		HttpServletRequest request, 
		HttpServletResponse response, 
		GuiRuntime runtime );
	

}
