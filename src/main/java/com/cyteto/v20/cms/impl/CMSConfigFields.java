/*
 * Names of the three data fields a CMS configuration entity stores.
 */
package com.cyteto.v20.cms.impl;

public interface CMSConfigFields {

  public static final String FIELD_ID = "Id";

  public static final String FIELD_CONTENT_BASE_DIR = "ContentBaseDir";

  public static final String FIELD_PUBLISHING_BASE_DIR = "PublishingBaseDir";

}
