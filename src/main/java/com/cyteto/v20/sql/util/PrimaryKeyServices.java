/*
 * Keeps one primary-key service per JDBC name in a static map and can defer their initialisation.
 * createService creates and initialises a service on first request, passing the server's logging
 * name only when a server exists and reports info level. While suspendInits is in effect,
 * isSuspended stores the service with its structure service and returns true, and resumeInits
 * later initialises every stored pair with one shared logging name.
 */
package com.cyteto.v20.sql.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.sql.PrimaryKeyService;
import com.cyteto.v20.sql.StructureService;

import java.util.HashMap;
import java.util.Map;

public class PrimaryKeyServices {

  private static Map<String, PrimaryKeyService> cache = new HashMap<>();

  /**
   * Null means inits are not suspended; otherwise it collects deferred work keyed by structure
   * service name, so a later entry with the same name replaces an earlier one.
   */
  private static Map<String,Suspended> suspendedInits;


  private static class Suspended {
    PrimaryKeyService primaryKeyService;
    StructureService structureService;
    public Suspended( PrimaryKeyService primaryKeyService, StructureService structureService ) {
      this.primaryKeyService = primaryKeyService;
      this.structureService = structureService;
    }
  }





  public static PrimaryKeyService hasService( String jdbcName ) {
    synchronized( cache ) {
      return cache.get( jdbcName );
    }
  }




  public static PrimaryKeyService createService( String jdbcName, StructureService structureService ) {
    synchronized( cache ) {
      PrimaryKeyService primaryKeyService = cache.get( jdbcName );
      if( primaryKeyService == null ) {
        primaryKeyService = new PrimaryKeyService();
        Application server = Server.getServer();
        final String logSql;
        if( server != null ) {
          logSql = server.isInfo() ? server.getLoggingName() : null;
        } else {
          logSql = null;
        }
        primaryKeyService.initialize( structureService, logSql );
        cache.put( jdbcName, primaryKeyService );
      }
      return primaryKeyService;
    }
  }




  public static boolean isSuspended( StructureService structureService, PrimaryKeyService primaryKeyService ) {
    if( suspendedInits != null ) {
      Suspended suspended = new Suspended( primaryKeyService, structureService );
      suspendedInits.put( structureService.getName(), suspended );
      return true;
    }
    return false;
  }




  public static void suspendInits() {
    if( suspendedInits == null ) {
      suspendedInits = new HashMap<>();
    }
  }




  public static void resumeInits( String logSql ) {
    if( suspendedInits != null ) {
      // Copying and clearing first means isSuspended returns false during these initialisations
      // instead of adding to the map being iterated.
      Map<String,Suspended> all = new HashMap<>( suspendedInits );
      suspendedInits = null;
      for( Suspended s : all.values() ) {
        s.primaryKeyService.initialize( s.structureService, logSql );
      }
    }
  }

}
