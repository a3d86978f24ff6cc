/*
 * OK reply for which Reply's serializers also write a MetaInfo block.
 */
package com.cyteto.bsm.api.rest;

/**
 * @see EntityReply
 */
public class MetaReply extends Reply<Object> {


  public MetaReply()
  {
    super( StatusCode.OK, null );
  }


  public MetaReply( Reply<?> reply )
  {
    super( reply );
  }


}
