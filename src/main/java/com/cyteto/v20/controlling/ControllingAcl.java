/*
 * Defines the access control keys of the controlling area as a tree. DRILL, DRILL_VIEW and
 * DRILL_HIERARCHY hang under the area key. RECALCULATE, DRILL_UP, FIGURES, TIME_PERIODS,
 * DRILL_DOWN and RELOAD are children of DRILL. Each calculate key sits under its own parent.
 */
package com.cyteto.v20.controlling;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.locale.LocalizedString;

public class ControllingAcl {

  
  public static final AccessControlKey DRILL = new SimpleKey(
      BuildAcl.CONTROLLING_AREA,
      "Drill",
      new LocalizedString( "Controlling", "Drill down" ) );


  public static final AccessControlKey RECALCULATE = new SimpleKey(
      DRILL,
      "Recalculate",
      new LocalizedString( "Controlling", "Recalculate" ) );
  
  
  public static final AccessControlKey DRILL_UP = new SimpleKey(
      DRILL,
      "DrillUp",
      new LocalizedString( "Controlling", "Drill up" ) );

  public static final AccessControlKey FIGURES = new SimpleKey(
      DRILL,
      "Figures",
      new LocalizedString( "Controlling", "Figures" ) );


  /**
   * Shares the caption "Calculate" with CALCULATE_TIME_PERIODS; only the parent key tells them
   * apart.
   */
  public static final AccessControlKey CALCULATE_FIGURES = new SimpleKey(
      FIGURES,
      "CalculateFigures",
      new LocalizedString( "Controlling", "Calculate" ) );


  public static final AccessControlKey TIME_PERIODS = new SimpleKey(
      DRILL,
      "TimePeriods",
      new LocalizedString( "Controlling", "Time periods" ) );


  public static final AccessControlKey CALCULATE_TIME_PERIODS = new SimpleKey(
      TIME_PERIODS,
      "CalculateTimePeriods",
      new LocalizedString( "Controlling", "Calculate" ) );
  
  
  public static final AccessControlKey DRILL_DOWN = new SimpleKey(
      DRILL,
      "DrillDown",
      new LocalizedString( "Controlling", "Drill down" ) );
  
  
  /**
   * Unlike its siblings, its caption is taken from the "System" group.
   */
  public static final AccessControlKey RELOAD = new SimpleKey(
      DRILL,
      "Reload",
      new LocalizedString( "System", "Reload" ) );

  
  public static final AccessControlKey DRILL_VIEW = new SimpleKey(
      BuildAcl.CONTROLLING_AREA,
      "DrillView",
      new LocalizedString( "Controlling", "Drill view" ) );

  public static final AccessControlKey DRILL_HIERARCHY = new SimpleKey(
      BuildAcl.CONTROLLING_AREA,
      "DrillHierarchy",
      new LocalizedString( "Controlling", "Drill hierarchy" ) );
  
}
