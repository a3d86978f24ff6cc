/*
 * Tracks which clients a multi-client report needs and which of them have been logged into, with
 * one instance per Application kept in its data under "MultiClientAuthentication". need registers
 * a client with a null entry. add replaces that entry with its credentials and stores an
 * Application for that client. The null entries are what getUnauthenticatedClients reports and
 * what MultiClientLoginView asks the user for.
 */
package com.cyteto.v20.multiclient.report;

import com.cyteto.v20.application.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiClientAuthentication {

 public static final String ACTIVATE_FLAG = "bsm.report.multiclient";

 public static MultiClientAuthentication getInstance(Application application) {
  MultiClientAuthentication multiClientAuthentication = (MultiClientAuthentication) application.getData("MultiClientAuthentication");
  if (multiClientAuthentication == null) {
   multiClientAuthentication = new MultiClientAuthentication();
   application.putData("MultiClientAuthentication", multiClientAuthentication);
  }
  return multiClientAuthentication;
 }

 private Map<String, ClientAuthentication> clients = new HashMap<String, ClientAuthentication>();
 private Map<String, Application> applications = new HashMap<String, Application>();

 /**
  * Registers the client only if it is absent, so calling this again after add does not discard
  * credentials already stored.
  */
 public void need(String clientId) {
  if (!clients.containsKey(clientId)) {
   clients.put(clientId, null);
  }
 }

 public boolean allAuthenticated() {
  return getUnauthenticatedClients().size() == 0;
 }

 public MultiClientLoginView createLoginView(Application application) {
  return new MultiClientLoginView(application, this);
 }

 public List<String> getUnauthenticatedClients() {
  List<String> unauthenticatedClients = new ArrayList<String>();
  for (String clientId : clients.keySet()) {
   ClientAuthentication clientAuthentication = clients.get(clientId);
   if (clientAuthentication == null) {
    unauthenticatedClients.add(clientId);
   }
  }
  return unauthenticatedClients;
 }

 /**
  * Removes from a separate list built first, so the map is not changed while its key set is being
  * iterated.
  */
 public void removeUnauthenticatedClients() {
  List<String> unauthenticatedClients = getUnauthenticatedClients();
  for (String clientId : unauthenticatedClients) {
   clients.remove(clientId);
  }
 }

 public void add(ClientAuthentication clientAuthentication, Application clientApplication) {
  clients.put(clientAuthentication.getClientId(), clientAuthentication);
  applications.put(clientAuthentication.getClientId(), clientApplication);
 }

 public Application getApplication(String clientId) {
  return applications.get(clientId);
 }

}
