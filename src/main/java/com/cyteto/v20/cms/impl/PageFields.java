/*
 * Key names under which a page's fields are stored in its NamedDataSupport, used by PageImpl's
 * accessors and as its id key.
 */
package com.cyteto.v20.cms.impl;

public interface PageFields
{

  public final static String FIELD_ID = "Id";
  public final static String FIELD_NAME = "Name";
  public final static String FIELD_TITLE = "Title";
  public final static String FIELD_PARENT_PAGE = "ParentPage";
  public final static String FIELD_PAGE_TYPE = "PageType";
  public final static String FIELD_TEXTS = "Texts";
  public final static String FIELD_SUB_PAGES = "SubPages";

}
