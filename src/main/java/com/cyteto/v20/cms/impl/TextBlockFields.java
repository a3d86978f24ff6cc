/*
 * Field-name constants for a text block, equal to the keys TextBlockImpl passes to its data
 * holder.
 */
package com.cyteto.v20.cms.impl;

public interface TextBlockFields {

	public static final String FIELD_ID = "Id";
	public static final String FIELD_NAME = "Name";
	public static final String FIELD_TYPE = "Type";
	public static final String FIELD_TEXT = "Text";
	public static final String FIELD_QUERY = "Query";
	public static final String FIELD_MEDIAFILE = "Mediafile";

}
