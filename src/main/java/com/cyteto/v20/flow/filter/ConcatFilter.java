/*
 * Joins two fields of an item into a third, with an optional separator between them, during the
 * post-filter step.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

public class ConcatFilter extends PostFixFilter {

  private String field1;
  private String field2;
  private String resultField;
  private String separator;


  public ConcatFilter(Target target, String field1, String field2, String resultField, String separator) {
    super(target);
    this.field1         = field1;
    this.field2         = field2;
    this.resultField    = resultField;
    this.separator      = separator;
  }

  @Override
  protected void postFilter (DataItem result, FlowContext context) {

    Value value1 = result.get(field1);
    Value value2 = result.get(field2);

    StringBuffer resultValue = new StringBuffer();
    // A missing or null-valued field adds nothing, but the separator is still added; for example,
    // value1 "A", value2 null and separator "-" give "A-", and if both are missing the result is
    // just "-".
    if (value1 != null && ! value1.isNull())
      resultValue.append(value1.stringValue());
    if (separator != null)
      resultValue.append(separator);
    if (value2 != null && ! value2.isNull())
      resultValue.append(value2.stringValue());

    // The result field is always written, even when both inputs were missing.
    result.set(resultField, new Value(resultValue.toString()));

  }

}
