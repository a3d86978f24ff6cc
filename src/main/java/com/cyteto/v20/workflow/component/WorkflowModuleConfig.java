/*
 * Holds workflow module settings read from the "Module"/"Workflow" config document, cached in a
 * lazily created static instance. reload drops the instance, so the next getInstance reads the
 * document again. Setting values are also cached per instance.
 */
package com.cyteto.v20.workflow.component;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

public class WorkflowModuleConfig {

    private static WorkflowModuleConfig instance;

    private Document document;

    private Boolean showLatestLogEvents;

    public WorkflowModuleConfig(Document document) {

        this.document = document;

    }

    public static WorkflowModuleConfig getInstance() {
        if (instance == null) {
            try {
            	Document doc = ConfigDatastore.readConfigDocument("Module", "Workflow");
                instance = new WorkflowModuleConfig(doc);
            } catch (Exception ex) {
                // Read failures are rethrown unchecked and instance stays null, so the next call
                // tries the read again.
                throw new RuntimeException(ex);
            }
        }
        return instance;
    }

    public boolean getShowLatestLogEvents() {
        if (showLatestLogEvents == null) {
            if (document.has("ShowLatestLogEvents")) {
                showLatestLogEvents = (document.booleanValue("ShowLatestLogEvents"));
            } else {
                // A missing ShowLatestLogEvents entry defaults to true.
                showLatestLogEvents = true;
            }
        }
        return showLatestLogEvents;
    }

    public static void reload() {
        instance = null;
    }


}
