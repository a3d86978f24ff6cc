/*
 * Constants for four field keys: Id, Name, TextSets and Texts.
 */
package com.cyteto.v20.cms.impl;

public interface TextSetFields {

	public static final String FIELD_ID = "Id";
	public static final String FIELD_NAME = "Name";
	public static final String FIELD_TEXT_SETS = "TextSets";
	public static final String FIELD_TEXTS = "Texts";

}
