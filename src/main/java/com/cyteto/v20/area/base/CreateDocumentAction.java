/*
 * An action that creates a new document from a template and shows it. Its name and caption come
 * from the template's type, its access key is a ShowNewKey for that type, and its icon is read
 * from the template on each call. A failure while creating is shown to the user as the exception
 * instead of being thrown.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.access.ShowNewKey;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;

public class CreateDocumentAction implements Action {

	private AccessControlKey accessControlKey;
	private LocalizedString caption;
	private DocumentTemplate template;
	
	
	public CreateDocumentAction(DocumentTemplate template) {
		this.template = template;
		// Reads template.getType at construction, so a null template fails here.
		this.accessControlKey = new ShowNewKey(template.getType());
		this.caption = new LocalizedString("Document", template.getType());
	}

	public AccessControlKey getAccessControlKey() {
		return accessControlKey;
	}

	public LocalizedString getCaption() {
		return caption;
	}

	public String getIcon() {
		return template.getIcon();
	}

	public void perform(Application application) {
		try {
			// The datastore is resolved from the template's datastore name each time the action
			// runs, not when it is built.
			application.show(template.createNew(application, application.getDatastore(template.getDatastore())));
		} catch (ApplicationException ex) {
			application.show(ex);
		}
	}

	public String getGroup() {
		return null;
	}

	public String getName() {
		return template.getType();
	}

	/**
	 * The ajax and confirm flags are plain state behind the Action getters; both start false.
	 */
	private boolean ajax = false;

	private boolean confirmOnFrontend;
	
	public boolean getAjax() {
		return ajax;
	}

	public void setAjax( boolean ajax ) {
		this.ajax = ajax;
	}

	public boolean getConfirmOnFrontend() {
		return confirmOnFrontend;
	}

	public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
		this.confirmOnFrontend = confirmOnFrontend;
	}
}
