/*
 * Describes one state of a state flow, identified by the flow id joined to the state value with an
 * underscore and ranked by a numeric position. Equality and hashing use only that id, while
 * sorting compares order first and the state value as a tie-breaker.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ComparableUtils;

public class State implements Comparable<State> {

  private String id;
  private int order;
  private LocalizedString caption;
  private String stateValue;



  public State( StateFlow stateFlow, String stateValue, int order ) {
    id = stateFlow.getId() + "_" + stateValue;
    this.order = order;
    this.caption = new LocalizedString( stateFlow.getLocalizationCategory(), stateValue );
    this.stateValue = stateValue;
  }


  public int getOrder() {
    return order;
  }


  public String getId() {
    return id;
  }


  @Override
  public int hashCode() {
    return id.hashCode();
  }


  @Override
  public boolean equals( Object obj ) {
    return obj instanceof State && ( (State)obj ).id.equals( id );
  }


  public LocalizedString getCaption() {
    // Returns a new LocalizedString built from the stored one, so callers never receive the field
    // itself.
    return new LocalizedString( caption );
  }


  public String getStateValue() {
    return stateValue;
  }


  @Override
  public String toString() {
    return caption.toString();
  }


  @Override
  public int compareTo( State o ) {
    if( order < o.order ) {
      return -1;
    } else if( order > o.order ) {
      return 1;
    } else {
      return ComparableUtils.compare( stateValue, o.stateValue );
    }
  }

}
