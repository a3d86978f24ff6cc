/*
 * Keeps one structure service per JDBC name and schema pair, built on the pooled data source for
 * that JDBC definition. getService checks the cache first and falls back to createService, which
 * checks again under the lock so concurrent callers end up sharing one instance. While
 * suspendUpdates is active, updatesSuspended records the service and returns true, and
 * resumeUpdates runs updateModel once per recorded service name.
 */
package com.cyteto.v20.sql.util;

import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.sql.StructureService;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class StructureServices {

  private static Map<String, StructureService> cache = new HashMap<>();

  private static Map<String,StructureService> suspendedUpdates;


  public static StructureService getService(
      JDBC jdbc, String schema,
      EncryptionManager encryptionManager )
      throws EncryptionException, ClassNotFoundException, SQLException {
    StructureService structureService = hasService( jdbc.getName(), schema );
    if( structureService == null ) {
      structureService = createService( jdbc, schema, encryptionManager );
    }
    return structureService;
  }




  public static StructureService hasService( String jdbcName, String schema ) {
    synchronized( cache ) {
      return cache.get( createKey( jdbcName, schema ) );
    }
  }




  public static StructureService createService(
      JDBC jdbc, String schema,
      EncryptionManager encryptionManager )
      throws EncryptionException, ClassNotFoundException, SQLException {
    synchronized( cache ) {
      String key = createKey( jdbc.getName(), schema );
      StructureService structureService = cache.get( key );
      if( structureService == null ) {
        DataSource dataSource = PooledDatasources.getDatasource( jdbc, encryptionManager );
        structureService = new StructureService( key, dataSource, schema );
        cache.put( key, structureService );
      }
      return structureService;
    }
  }




  private static String createKey( String jdbcName, String schema ) {
    // For example, JDBC name "main" with schema "public" gives "main:public"; a null schema gives
    // "main:null".
    return jdbcName + ":" + schema;
  }




  public static boolean updatesSuspended( StructureService structureService ) {
    if( suspendedUpdates != null ) {
      suspendedUpdates.put( structureService.getName(), structureService );
      return true;
    }
    return false;
  }

  public static void suspendUpdates() {
    if( suspendedUpdates == null ) {
      suspendedUpdates = new HashMap<>();
    }
  }

  public static void resumeUpdates() {
    if( suspendedUpdates != null ) {
      Collection<StructureService> all = suspendedUpdates.values();
      // values() is a view of the map, but clearing the field only drops the reference, so the
      // loop still sees every recorded service while updatesSuspended returns false during the
      // updates.
      suspendedUpdates = null;
      for( StructureService service : all ) {
        service.updateModel();
      }
    }
  }
}
