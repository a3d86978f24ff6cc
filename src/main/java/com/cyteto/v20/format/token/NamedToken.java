/*
 * Lets a token carry an optional name and expose its content as a string.
 */
package com.cyteto.v20.format.token;

public interface NamedToken {

    String getTokenName();

    void setTokenName(String name);


    String getTokenString();

}
