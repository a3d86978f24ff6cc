/*
 * Holds, without setters, the credentials that succeeded for one client: client id, login,
 * password and the case-sensitivity flag used at login; MultiClientLoginView creates it and
 * MultiClientAuthentication stores it by client id.
 */
package com.cyteto.v20.multiclient.report;

public class ClientAuthentication {

 private String clientId;
 private String login;
 private String password;
 private boolean loginCaseSensitive;

 public ClientAuthentication(String clientId, String login, String password, boolean loginCaseSensitive) {
  this.clientId = clientId;
  this.login = login;
  this.password = password;
  this.loginCaseSensitive = loginCaseSensitive;
 }

 public String getClientId() {
  return clientId;
 }

 public String getLogin() {
  return login;
 }

 public String getPassword() {
  return password;
 }

 public boolean getLoginCaseSensitive() {
  return loginCaseSensitive;
 }

}
