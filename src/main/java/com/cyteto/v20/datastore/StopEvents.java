/*
 * Records a datastore and whether events were activated before; restart hands this object back to
 * the datastore's restartEvents and returns its result.
 */
package com.cyteto.v20.datastore;

public class StopEvents {
  
  
  private Datastore datastore;


  public StopEvents(
      Datastore datastore, boolean activatedBefore ) {
    
    this.datastore = datastore;
    this.activatedBefore = activatedBefore;
    
  }


  public boolean restart() {
    
    return datastore.restartEvents( this );
    
  }
  
  
  
  public boolean wereActivatedBefore() {
    
    return activatedBefore;
    
  }

  
  private boolean activatedBefore;

  
}
