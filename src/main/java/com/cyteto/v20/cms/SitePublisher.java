/*
 * Publishes a site either as a whole, or from a single page to a target, with optional recursion.
 * Both forms may fail with DataNotFoundException or IOException.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.datastore.DataNotFoundException;

import java.io.IOException;

public interface SitePublisher {

   public void publish( Site site ) 
      throws DataNotFoundException, IOException;
   
   public void publish( Site site, Page page, boolean recursive, String target )
   	throws DataNotFoundException, IOException;
   
}
