/*
 * Shares a keyed pool of backends, one key per authentication info, using default pool settings.
 * Borrowed backends are handed out inside Login replies. When no idle backend exists for a key,
 * the pool creates one through BackendFactory. Each borrowed backend must be returned with the
 * same key to become reusable. The pool registers itself for reloads, which discard idle backends.
 */
package com.cyteto.v20.rest.backend;

import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.access.authentication.AuthenticationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Single keyed pool of BsmBackend instances,
 * keyed by authentication info.
 */
public class BackendPool
   implements ReloadHook {
            
   /**
    * Eagerly created shared instance; every other instance built through the public constructor
    * also registers for reloads.
    */
   private static final BackendPool instance = new BackendPool();
   
   public static BackendPool getInstance() {
      return instance;
   }
   
   
   
   private GenericKeyedObjectPool<AuthenticationInfo, BsmBackend> pool;
   
   public BackendPool() {
      
      KeyedPoolableObjectFactory<AuthenticationInfo, BsmBackend> factory =
         new BackendFactory();
      GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();

      this.pool = new GenericKeyedObjectPool<AuthenticationInfo, BsmBackend>(
         factory,
         config );
      
      // Registering here means a reload clears this pool without any further setup.
      ReloadManager.register( this );
   }
   
   
   
   public Login getBackend( AuthenticationInfo authenticationInfo ) {
      
      try {
         BsmBackend backend = pool.borrowObject( authenticationInfo );
         return new Login( backend, authenticationInfo );
      } catch( AuthenticationException ex ) {
         return new Login( StatusCode.LOGIN_FAILED, null );
      } catch( Exception ex ) {
         BsmLogger.log( ex );
         return new Login( StatusCode.SYSTEM_ERROR, ex.getMessage() );
      }
   }
   
   
   
   public void returnBackend( Login login ) {
      
      // Failed logins carry no backend, so they are skipped here and nothing is returned to the
      // pool.
      if(
         login != null
         && login.getBackend() != null
         && login.getAthenticationInfo() != null ) {
         
         returnBackend(
            login.getAthenticationInfo(),
            login.getBackend() );
      }
   }
   
   
   
   public void returnBackend(
      AuthenticationInfo authenticationInfo,
      BsmBackend backend ) {
      
      try {
         // A failure to return the backend is only logged and never reaches the caller.
         pool.returnObject( authenticationInfo, backend );
      } catch( Exception ex ) {
         BsmLogger.log( ex );
      }
   }
   
   
   
   /**
    * Discards all pooled backends.
    */
   @Override
   public void reload() {
      
      pool.clear();
   }
   
   
   @Override
   public String getUniqueId() {
      
      // The simple class name is used as the id, so every instance of this class shares one id.
      return this.getClass().getSimpleName();
   }
   
   
   
   @Override
   public int compareTo( ReloadHook object ) {
      
      // Always reports itself as greater than the other hook, so under natural ordering it sorts
      // after the other hooks.
      return Integer.MAX_VALUE;
   }
}
