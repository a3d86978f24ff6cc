/*
 * Runs a one-time data migration for the workflow module, guarded by a static flag. It loads the
 * Config/Module document for "Workflow" and treats a missing Version as 0. If the version is below
 * the current one, it copies Value into StringValue on every PropertySet document whose
 * StringValue is null. It then stores the new version. All failures are logged rather than thrown.
 */
package com.cyteto.v20.workflow.component;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.spi.WorkflowStore;

public class WorkflowModule {

	/**
	 * Target schema version; raising it needs a matching currentVersion step below.
	 */
	private static final int version = 1;
	private static boolean autoUpdated;

	public static synchronized void autoUpdate(Application app) {
		if (autoUpdated) {
			return;
		}
		// The flag is set before any work, so a failed run is not retried by later calls while the
		// class stays loaded.
		autoUpdated = true;
		try {
			Document doc = app.load(new DocumentLink("Config", "Module", new Value("Workflow")));
			int currentVersion = 0;
			if (doc.has("Version")) {
				currentVersion = doc.intValue("Version");
			} else {
				doc.addValue("Version", (byte) version);
			}
			if (currentVersion < version) {
				if (currentVersion < 1) {
					app.log("Workflow module: auto update to version 1");
					try {
						WorkflowStore store = app.getComponentOfType(WorkflowStore.class);
						store.getPropertySet(0l);
						Query query = Query.create(false, "SimpleValue");
						CollectionDocument docs = app.perform(query, "PropertySet");
						for (int i = 0; i < docs.getDocumentCount(); i++) {
							Document propSet = docs.getDocument(i);
							// Only rows still missing StringValue are touched, and a failed save
							// is logged without stopping the loop over the remaining rows.
							if (propSet.getValue("StringValue").isNull()) {
								propSet.setValue("StringValue", propSet.stringValue("Value"));
								try {
									propSet.save(true);
								} catch (Exception ex) {
									app.log(ex);
								}
							}
						}
					} catch (StoreException ex) {
						app.log(ex);
					}
				}
				// The version is written even if the store step logged a StoreException.
				doc.setValue("Version", version);
				doc.save(true);
			}
		} catch (Exception e) {
			BsmLogger.log("Error auto updating Workflow module", e);
		}
	}
}
