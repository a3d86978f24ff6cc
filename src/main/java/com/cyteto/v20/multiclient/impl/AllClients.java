/*
 * Fixed ClientAccess that grants every client name: hasAccessTo is always true, the mask is "*"
 * and the client id is "0", and the shared instance ALL_CLIENTS is there to be reused.
 */
package com.cyteto.v20.multiclient.impl;

import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.util.ClientUtils;

public class AllClients implements ClientAccess {

 public static final ClientAccess ALL_CLIENTS = new AllClients();

 @Override
 public boolean hasAccessTo(String name) {
  return true;
 }

 @Override
 public String getAccessMask() {
  return "*";
 }

 @Override
 public String getClientId() {
  return "0";
 }

 @Override
 public boolean isAllClients() {
  return true;
 }

 @Override
 public boolean isMultiClient() {
  return true;
 }

 @Override
 public boolean isStandardClient() {
  return true;
 }

 /**
  * Matches any ClientAccess that reports id "0" and mask "*", whatever its class, so another
  * implementation with those values counts as equal to ALL_CLIENTS.
  */
 @Override
 public boolean equalClientAccess(ClientAccess other) {
  return other.getClientId().equals("0") && other.getAccessMask().equals("*");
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
