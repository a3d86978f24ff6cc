/*
 * Names the property keys of a Web entity, the same strings WebImpl writes as literals.
 */
package com.cyteto.v20.cms.impl;

public interface WebFields {

	public static final String FIELD_ID = "Id";
	public static final String FIELD_NAME = "Name";
	public static final String FIELD_START_PAGE = "StartPage";
	public static final String FIELD_ERROR_PAGE = "ErrorPage";

	
}
