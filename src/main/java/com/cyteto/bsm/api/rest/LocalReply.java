/*
 * Builds an OK reply without message, or copies another reply.
 */
package com.cyteto.bsm.api.rest;

public class LocalReply extends Reply<Object> {


  public LocalReply()
  {
    super( StatusCode.OK, null );
  }


  public LocalReply( Reply<?> reply )
  {
    super( reply );
  }


}
