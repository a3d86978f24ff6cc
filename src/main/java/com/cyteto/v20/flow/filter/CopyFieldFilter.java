/*
 * Copies fields of a flow item into new field names on a duplicate of the item, following an
 * ordered list of source-to-target name pairs. For each pair it reads the field directly, or
 * through a linked document when the item has no such field, and logs an error when a plain name
 * cannot be found.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.Phrase;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CopyFieldFilter extends AbstractFilter {

  /**
   * A list rather than a map, so order is kept and two pairs can share a target name, in which
   * case the later one wins.
   */
  private List<Map.Entry<String ,String>> fields = new ArrayList<Map.Entry<String,String>>();

  public CopyFieldFilter(Target target, Map<String,String> fields) {
    super(target);
    this.fields.addAll(fields.entrySet());
  }

  public CopyFieldFilter(Target target, Collection<Map.Entry<String,String>> fields) {
    super(target);
    this.fields.addAll(fields);
  }

  @Override
  public FlowItem filter(FlowItem source, FlowContext context) {

    // With no pairs the original item is passed on as is, not a duplicate.
    if (fields.size() == 0)
      return source;

    FlowItem result = source.duplicateFlowItem();

    for (Map.Entry<String,String> entry : fields) {
      Value value = null;
      String name = entry.getKey();
      boolean has = false;
      if (source.has(name)) {
        value = source.get(name);
        has = true;
      } else {
        // Names the item does not hold directly are looked up as linked values, which is how a
        // dotted name reaches a linked document.
        value = source.getLinked(name);
      }
      if (value == null) {
        // Logs only when the field exists but gave null, or when the name has no dot; a missing
        // dotted name is skipped silently.
        if (has || name.indexOf(".") == -1)
          context.getLog().log(LogLevel.ERROR,Phrase.notFound(entry.getKey()));
      } else
        result.set(entry.getValue(), value);
    }

    return result;

  }

  public void add(String source, String target) {
    fields.add(new AbstractMap.SimpleEntry<String, String>(source, target));
  }

}
