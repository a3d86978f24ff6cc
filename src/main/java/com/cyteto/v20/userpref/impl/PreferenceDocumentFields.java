/*
 * Names the UserPref document type and its fields, which the document, template and query code
 * share by implementing this interface or referring to it statically.
 */
package com.cyteto.v20.userpref.impl;

/**
 * Bereitstellung der Feldkonstanten für die Benutzervorlieben Funktionalität.
 */

public interface PreferenceDocumentFields {

	/**
	 * Also the document type that PreferenceTemplates builds and that UserPreferenceRequest
	 * queries.
	 */
	public final static String DOCUMENT_TYPE = "UserPref";

	public final static String USERID_FIELD = "UserId";
	public final static String NAME_FIELD = "Name";
	public final static String INDEX_FIELD = "Index";
	public final static String TYPE_FIELD = "Type";
	public final static String VALUE_FIELD = "Value";
	/**
	 * ValueExt1 to ValueExt10 hold the overflow pieces that split cuts off after the first 255
	 * chars of a value.
	 */
	public final static String VALUE_EXT1_FIELD = "ValueExt1";
	public final static String VALUE_EXT2_FIELD = "ValueExt2";
	public final static String VALUE_EXT3_FIELD = "ValueExt3";
	public final static String VALUE_EXT4_FIELD = "ValueExt4";
	public final static String VALUE_EXT5_FIELD = "ValueExt5";
	public final static String VALUE_EXT6_FIELD = "ValueExt6";
	public final static String VALUE_EXT7_FIELD = "ValueExt7";
	public final static String VALUE_EXT8_FIELD = "ValueExt8";
	public final static String VALUE_EXT9_FIELD = "ValueExt9";
	public final static String VALUE_EXT10_FIELD = "ValueExt10";

}
