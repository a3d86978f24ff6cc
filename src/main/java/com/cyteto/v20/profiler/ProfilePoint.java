package com.cyteto.v20.profiler;

/**
 * Profile points are used in the Profiler class.
 * For each Profile Point, a separate entry is
 * shown in the Profiler console output at the
 * end of a session.
 */
public enum ProfilePoint {

	/**
	 * Root level entered by each LiveProfiler constructor, spanning the whole session.
	 */
	ALL,

	SQL_LOAD,
	SQL_LOAD_COLLECTIONS,
	SQL_QUERY,
	SQL_QUERY_EXECUTE,
	SQL_QUERY_ITERATE,

	XML_READ_FILE,
	LOAD_FULLY,
	DOCUMENT_POOL_GET,
	DOCUMENT_POOL_PUT,
	PRECACHING,
	REPORT_GENERATE,
	REPORT_GENERATE_PREPARE,
	REPORT_PRINT,

	/**
	 * Dummy point for custom/marker graphs.
	 */
	CUSTOM;
}
