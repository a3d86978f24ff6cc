/*
 * Value-type ClientAccess built from a client id and an optional access mask. Both are normalized
 * once in the constructor and then kept fixed. Equality and hashing compare only the id and the
 * mask, so an instance is interchangeable with the other ClientAccess implementations that report
 * the same pair.
 */
package com.cyteto.v20.multiclient.impl;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.InvalidMultiClientIdException;
import com.cyteto.v20.multiclient.util.ClientUtils;

import java.io.Serializable;

public class SimpleClientAccess implements ClientAccess, Serializable {

  private static final long serialVersionUID = 1L;

  private String id;
  private String accessMask;
  private boolean isMultiClient;
  
  public SimpleClientAccess(Client client) {
    this(client.getId());
  }
  
  public SimpleClientAccess(String id) {
    this(id, id);
  }
  
  /**
   * Normalization failures are logged, not thrown: a bad id is kept as given and a bad mask falls
   * back to the id. An id that ends up null or blank becomes the standard client "0", and a null
   * mask takes that final id, so the client then sees only itself.
   */
  public SimpleClientAccess(String id, String accessMask) {
    try {
      id = ClientUtils.normalizeId(id);
    } catch(InvalidMultiClientIdException ex) {
      BsmLogger.logger.fatal(ex.getMessage(), ex);
    } 
    if(id == null || id.trim().length() == 0) {
      id = "0";
    }
    this.id = id;
    if(accessMask == null) {
      accessMask = id;
    }
    try {    
      this.accessMask = ClientUtils.normalizeMask(accessMask);
    } catch(InvalidMultiClientIdException ex) {
      // If mask normalizing fails, the client may see only itself, as with a null mask.
      BsmLogger.logger.fatal(ex.getMessage(), ex);
      this.accessMask = id;
    }
    
    // Computed from the stored (normalized) mask.
    isMultiClient = ClientUtils.isMultiClient(this.accessMask);
  }

  @Override
  public String getClientId() {
    return id;
  }

  @Override
  public String getAccessMask() {
    return accessMask;
  }

  @Override
  public boolean isMultiClient() {
    return isMultiClient;
  }

  @Override
  public boolean hasAccessTo(String name) {
    return ClientUtils.contains(accessMask, name);
  }

  @Override
  public boolean isAllClients() {
    return ClientUtils.isAllClients(accessMask);
  }

  /**
   * Decided by the id alone, so a client "0" with a wider mask still counts as standard.
   */
  @Override
  public boolean isStandardClient() {
    return id.equals("0");
  }
  
  @Override
  public String toString() {
    return id + " (" + accessMask + ")";
  }

 @Override
 public boolean equalClientAccess(final ClientAccess other) {
  return id.equals(other.getClientId()) && accessMask.equals(other.getAccessMask());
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
