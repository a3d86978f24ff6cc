/*
 * Field names of Event documents, shared by logging and cleanup. Time drives age pruning and
 * oldest-first ordering; Document groups entries per related document for the per-document limit.
 */
package com.cyteto.v20.workflow.eventlog;

public interface EventLogFields {

    public static final String FIELD_ID = "Id";
    public static final String FIELD_TIME = "Time";
    public static final String FIELD_CALLER_ID = "CallerId";
    public static final String FIELD_CALLER_NAME = "CallerName";
    public static final String FIELD_TYPE = "Type";
    public static final String FIELD_NAME = "Name";
    public static final String FIELD_DESCRIPTION = "Description";
    public static final String FIELD_DESCRIPTION2 = "Description2";
    public static final String FIELD_DESCRIPTION3 = "Description3";
    public static final String FIELD_DOCUMENT = "Document";
    
}
