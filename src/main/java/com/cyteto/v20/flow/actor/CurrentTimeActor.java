/*
 * Writes the application's current time, wrapped in a Value, into the configured target field of
 * each data item passed to act.
 */
package com.cyteto.v20.flow.actor;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;

/**
 * Sets a value to the current local time.
 *
 */
public class CurrentTimeActor implements Actor {


  private String targetField;

  public CurrentTimeActor( String targetField ) {
    this.targetField = targetField;
  }

  @Override
  public void act( DataItem item, FlowContext context ) {
    // The time comes from the application's now(), read once per call.
    item.set( targetField, new Value( context.getApplication().now() ));
  }

}
