/*
 * Contract for recording workflow events and pruning them. The shorter log form carries no extra
 * field values; in DatastoreBasedEventLog it forwards to the longer form with null. cleanUp takes
 * a maximum age in days and a per-document entry limit. That implementation skips either step when
 * its value is zero or negative.
 */
package com.cyteto.v20.workflow.eventlog;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Map;

public interface EventLog {

    public void log(
            User caller,
            String callerName,
            String type,
            String name,
            String description,
            String description2,
            String description3,
            DocumentLink relatedDocument,
            IndividualAccessRights accessRights);
    
    public void log(
            User caller,
            String callerName,
            String type,
            String name,
            String description,
            String description2,
            String description3,
            DocumentLink relatedDocument,
            IndividualAccessRights accessRights,
            Map<String, Value> extraFieldValues);
    
    public void cleanUp(
            Application app,
            int workflowEventMaxAge,
            int maxEventsPerDocument);
    
}
