/*
 * Holds the standard client id "0" and a shared ClientAccess for it whose id and mask are both
 * "0". That access reaches only client "0" and is neither multi-client nor all-clients.
 */
package com.cyteto.v20.multiclient.impl;

import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.util.ClientUtils;

import java.io.Serializable;

public class StandardClient {
 
  public static final String STANDARD_CLIENT_ID = "0";
  public static final ClientAccess STANDARD_CLIENT = new StandardClientAccess();
  
  static class StandardClientAccess implements ClientAccess, Serializable {
    
   private static final long serialVersionUID = 1L;

   @Override
    public String getClientId() {
      return STANDARD_CLIENT_ID;
    }

    @Override
    public String getAccessMask() {
      return STANDARD_CLIENT_ID;
    }

    @Override
    public boolean isMultiClient() {
      return false;
    }

    @Override
    public boolean isAllClients() {
      return false;
    }

    @Override
    public boolean hasAccessTo(String name) {
      return STANDARD_CLIENT_ID.equals(name);
    }

    @Override
    public boolean isStandardClient() {
      return true;
    }

  /**
   * Equal to any ClientAccess that reports id "0" and mask "0", whatever its class; hashCode uses
   * the same ClientUtils.hashClientAccess as the other implementations, so equal objects of
   * different classes can hash alike.
   */
  @Override
  public boolean equalClientAccess(final ClientAccess other) {
   return other.getClientId().equals("0") && other.getAccessMask().equals("0");
  }

  @Override
  public boolean equals(final Object o) {
   return o instanceof ClientAccess && equalClientAccess((ClientAccess) o);
  }

  @Override
  public int hashCode() {
   return ClientUtils.hashClientAccess(this);
  }

 }

}
