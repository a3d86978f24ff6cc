package com.cyteto.v20.rest.backend;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

/**
 * If login was successful, then a connection to the backend
 * is supplied. Otherwise an error Reply is set.
 */
public class Login
   extends Reply<Object> {

   private BsmBackend backend;
   private AuthenticationInfo context;

   public Login(
      StatusCode statusCode,
      String message ) {

      super( statusCode, message );
   }

   public Login( BsmBackend backend, AuthenticationInfo context ) {

      super( (Class<Object>)null, -1 );
      this.backend = backend;
      this.context = context;
   }

   public BsmBackend getBackend() {

      return backend;
   }

   public void setBackend( BsmBackend backend ) {

      this.backend = backend;
   }

   public AuthenticationInfo getAthenticationInfo() {

      return context;
   }
}
