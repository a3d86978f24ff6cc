/*
 * Contract for one calculated field. DataViewServiceImpl runs these specs highest priority first
 * and skips specs whose source fields are not early loaded.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.document.Document;

public interface FieldSpec {

  /**
   * Larger numbers are calculated earlier; fields with the default priority come between the early
   * and late values.
   */
  public static final Integer PRIORITY_VERY_EARLY = new Integer(10000);

  public static final Integer PRIORITY_EARLY = new Integer(1000);

  public static final Integer PRIORITY_DEFAULT = new Integer(0);

  public static final Integer PRIORITY_LATE = new Integer(-1000);

  public static final Integer PRIORITY_VERY_LATE = new Integer(-10000);

  public boolean calculate( Document document );

  public String getFieldName();

  public Integer getCalculationPriority();

  public boolean getSourceFieldsEarlyLoad( Document document );

}
