/*
 * Identifies an API caller by client id, login and application key, and is handed to the backend
 * pool to get a login. Equality and hashing depend only on the joined key string.
 */
package com.cyteto.v20.rest.restlet;

public class AuthenticationInfo {

    private String clientId;

    private String login;

    private String key;

    private String applicationKey;


    public AuthenticationInfo( String clientId, String login,
            String applicationKey ) {
        this.clientId = clientId;
        this.login = login;
        this.applicationKey = applicationKey;
        // Example: client c1, login bob and key k give "c1:bob:k". A null part is joined as the
        // text "null".
        this.key = clientId + ":" + login + ":" + applicationKey;
    }


    @Override
    public int hashCode() {
        return key.hashCode();
    }


    @Override
    public boolean equals( Object o ) {
        if( o instanceof AuthenticationInfo ) {
            return key.equals( ( (AuthenticationInfo)o ).key );
        } else {
            return false;
        }
    }


    public String getClientId() {
        return clientId;
    }


    public String getLogin() {
        return login;
    }


    public String getApplicationKey() {
        return applicationKey;
    }

}
