/*
 * Log for flow events that writes through Log4J under the category "flow" and can be registered as
 * a server component; reload has no effect.
 */
package com.cyteto.v20.flow.base;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.base.Log4JLog;

/**
 * Logger of flow events.
 *
 */
public class FlowLog
    extends Log4JLog
    implements ServerComponent {


  private final static String CATEGORY = "flow";


  public FlowLog( LocalTime localTime, Translator translator ) {
    super( localTime, CATEGORY, null, translator );
  }


  public void reload() {
    // Nothing to reload
  }


}
