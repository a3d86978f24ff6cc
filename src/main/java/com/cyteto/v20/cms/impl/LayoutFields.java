/*
 * Names of the six data fields of a layout entity. LayoutImpl uses them as keys into its named
 * data store, with Id as the key field.
 */
package com.cyteto.v20.cms.impl;

public interface LayoutFields {

  public static final String FIELD_ID = "Id";

  public static final String FIELD_NAME = "Name";

  public static final String FIELD_TEMPLATES_DIR = "TemplatesDir";

  public static final String FIELD_STATIC_CONTENT_DIR = "StaticContentDir";

  public static final String FIELD_DEFAULT_TEMPLATE_NAME = "DefaultTemplateName";

  public static final String FIELD_TEMPLATE_MAPPINGS = "TemplateMappings";

}
