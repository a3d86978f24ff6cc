/*
 * Presents a client record stored in a Document as a Client. The id, the login permission and the
 * default SMTP server are read from the document fields that the ClientManagerConfig names, on
 * every call, so a change to the document shows up on the next call. Whether the client is
 * initialized is left to the ClientManager singleton.
 */
package com.cyteto.v20.multiclient.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.util.ClientUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentBasedClient implements Client, Serializable {

 private static final long serialVersionUID = 1L;

 private Document document;
 private ClientManagerConfig config;

 public DocumentBasedClient(Document document, ClientManagerConfig config) {
  this.document = document;
  this.config = config;
 }

 @Override
 public String getId() {
  return document.stringValue(config.getClientIdField());
 }

 @Override
 public String getDescription() {
  return document.getDisplayName(false);
 }

 @Override
 public boolean isStandardClient() {
  return ClientUtils.isStandardClient(getId());
 }

 @Override
 public boolean getAllowLogin() {
  return document.booleanValue(config.getAllowLoginField());
 }

 @Override
 public boolean isInitialized() {
  return ClientManager.getInstance().isInitialized(this);
 }

 @Override
 public DocumentLink getDefaultSmtpServer() {
  return document.documentLinkValue(config.getDefaultSmtpServerField());
 }

 /**
  * Returns the names of the "Default" and "Rights" datastores that are not yet initialized for
  * this client, or null rather than an empty list when both are, so callers must check for null;
  * for example, if only Rights is uninitialized the result is [Rights].
  */
 @Override
 public List<String> figureDatastoresInitialized() {
  Application application = document.getApplication();
  List<String> result = new ArrayList<>();
  if (!application.getDatastore("Default").isInitializedForClient(this, true))
   result.add("Default");
  if (!application.getDatastore("Rights").isInitializedForClient(this, true))
   result.add("Rights");
  return result.isEmpty() ? null : result;
 }

}
