/*
 * Logs a readable dump of each item at debug level, optionally headed by a fixed message, and
 * passes the item on unchanged.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.ItemUtils;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;

public class DebugFilter extends AbstractFilter {

  private DocumentTemplate targetTemplate;
  private String message;

  public DebugFilter(Target target) {
    super(target);
  }

  public DebugFilter(Target target, DocumentTemplate targetTemplate) {
    super(target);
    this.targetTemplate = targetTemplate;
  }

  public DebugFilter(Target target, String message) {
    super(target);
    this.message = message;
  }

  public DebugFilter(Target target, DocumentTemplate targetTemplate, String message) {
    super(target);
    this.targetTemplate = targetTemplate;
    this.message = message;
  }


  @Override
  public FlowItem filter(FlowItem source, FlowContext context) {

    // targetTemplate stays null when a constructor without a template was used, and it is handed
    // to ItemUtils.debug as is.
    String text = ItemUtils.debug(source, targetTemplate);
    if (message != null) {
      // The message sits on its own line above the dump, for example "Before save" followed by a
      // newline and the item text.
      text = message + "\n" + text;
    }

    context.getLog().log(
      new SimpleLogMessage (LogLevel.DEBUG, new LocalizedString(null, text)));

    return source;
  }

}
