/*
 * Holds one shared DrillViewAction instance.
 */
package com.cyteto.v20.controlling;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.controlling.drill.action.DrillViewAction;

public class ControllingActions {

  public static final Action DRILL_VIEW = new DrillViewAction();
}
