/*
 * Preset for the SQL datastore that DatastoreBasedEventLog looks up by DATASTORE_NAME. It uses the
 * "Default" JDBC setting, evlog/ev table and column prefixes, caching and structure checking. Its
 * templates are read from config/templates/eventlog.
 */
package com.cyteto.v20.workflow.eventlog;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class EventLogDatastoreConfiguration extends SnapshotDatastoreConfiguration {

    private static final long serialVersionUID = 1;
    
    public static final String DATASTORE_NAME = "EventLog";

    public EventLogDatastoreConfiguration() {
        setType(DatastoreType.SQL);
        setName(DATASTORE_NAME);
        setJDBC("Default");
        setTablePrefix("evlog");
        setTablePrefix2("EVENT");
        setColumnPrefix("evlog");
        setSystemPrefix("evlog");
        setMultiClientTablePrefix("ev");
        setMultiClientSystemPrefix("evxref");
        setFullFeatured(true);
        setUseCache(true);
        setSupportCheckStructure(true);
        setInitClient(false);
        setTemplateDirectory("config/templates/eventlog");
        
    }
    
}
