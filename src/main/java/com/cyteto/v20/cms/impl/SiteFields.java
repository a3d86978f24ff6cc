/*
 * Key names for a site's id, name, description, web and layout fields, in the same capitalised
 * style as PageFields.
 */
package com.cyteto.v20.cms.impl;

public interface SiteFields
{

  public final static String FIELD_ID = "Id";
  public final static String FIELD_NAME = "Name";
  public final static String FIELD_DESCRIPTION = "Description";
  public final static String FIELD_WEB = "Web";
  public final static String FIELD_LAYOUT = "Layout";


}
