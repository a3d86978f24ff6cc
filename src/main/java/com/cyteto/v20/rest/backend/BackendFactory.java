/*
 * Builds one backend per authentication key for a keyed object pool by looking up the user by
 * login and client id and wrapping that user in a user application. Destroying a backend calls its
 * destroy method. Activation and passivation do nothing and validation always passes, so pooled
 * backends are lent out unchanged.
 */
package com.cyteto.v20.rest.backend;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationException;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Creates BsmBackend objects.
 * 
 */
public class BackendFactory
   implements KeyedPoolableObjectFactory<AuthenticationInfo, BsmBackend> {

   public void activateObject( AuthenticationInfo obj, BsmBackend key )
      throws Exception {

   }

   public void destroyObject( AuthenticationInfo obj, BsmBackend key )
      throws Exception {

      key.destroy();
   }

   public BsmBackend makeObject( AuthenticationInfo obj )
      throws Exception {

      // get user from login

      boolean loginCaseSensitive =
         PasswordManager.isLoginCaseSensitive();

      // Login case sensitivity comes from the password settings, so the same login may or may not
      // match different casings.
      User user = AccessManager.getInstance().findUserByLogin(
         obj.getLogin(),
         obj.getClientId(),
         loginCaseSensitive );

      // An unknown user raises AuthenticationException, which BackendPool reports as a failed
      // login rather than a system error.
      if( user == null ) {
         throw new AuthenticationException();
      }

      return new BsmBackend( new UserApplication( user ) );
   }

   public void passivateObject( AuthenticationInfo obj, BsmBackend key )
      throws Exception {}

   public boolean validateObject( AuthenticationInfo obj, BsmBackend key ) {

      return true;
   }
}
