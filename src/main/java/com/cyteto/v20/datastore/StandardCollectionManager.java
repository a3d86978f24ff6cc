/*
 * Concrete CollectionManager that adds nothing of its own; it only passes the application to the
 * superclass constructor.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;

public class StandardCollectionManager
    extends CollectionManager {
  

  public StandardCollectionManager( Application application ) {
    
    super( application );
    
  }
  

}
