/*
 * Keeps a lazily read DdlUtils model of one database schema and changes the live schema through a
 * DdlUtils platform chosen for the data source. Each change edits tables in the cached model, or
 * in a fresh model that holds only new tables, and then asks the platform to create, alter or drop
 * so the live schema matches. Afterwards updateModel clears the cache, and the next getModel reads
 * the schema again. Every platform call is made while holding the platform object as a lock.
 * createDiff computes a TableDiff, and updateTable or updateTables applies it.
 */
package com.cyteto.v20.sql;

import com.cyteto.v20.J;
import com.cyteto.v20.sql.ddl.DdlUtils;
import com.cyteto.v20.sql.ddl.TableDiff;
import com.cyteto.v20.sql.util.StructureServices;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.CreationParameters;

public class StructureService
{
  /**
   * Also the lock object around each platform call in this class, so this service's platform calls
   * never run at the same time.
   */
  private Platform platform;
  /**
   * Cached schema model; null means the next getModel reads the schema from the database again.
   */
  private Database model;
  private String name;
  /**
   * Schema read by getModel, also used as the name of every fresh model from newDatabase.
   */
  private String schema;

  /**
   * Column definitions are set only in the static block below: an id, old id, client and access
   * column, and three relation columns SOURCEID, TARGETID and TARGETVALUE. All three relation
   * columns are marked primary key, so a table that uses all of them has a composite key.
   */
  public static Column ID_COLUMN = new Column();
  public static Column OLD_ID_COLUMN = new Column();
  public static Column CLIENT_COLUMN = new Column();
  public static Column ACCESS_COLUMN = new Column();
  public static Column SOURCE_ID_COLUMN = new Column();
  public static Column TARGET_ID_COLUMN = new Column();
  public static Column TARGET_VALUE_COLUMN = new Column();

  static
  {
    ID_COLUMN.setName( "BSMID" );
    ID_COLUMN.setTypeCode( Types.BIGINT );
    ID_COLUMN.setPrimaryKey( true );

    OLD_ID_COLUMN.setName( "SYSOLDID" );
    OLD_ID_COLUMN.setTypeCode( Types.VARCHAR );
    OLD_ID_COLUMN.setSize( "250" );

    CLIENT_COLUMN.setName( "SYSCLIENT" );
    CLIENT_COLUMN.setTypeCode( Types.CHAR );
    CLIENT_COLUMN.setSize( "10" );

    ACCESS_COLUMN.setName( "SYSACCESS" );
    ACCESS_COLUMN.setTypeCode( Types.CHAR );
    ACCESS_COLUMN.setSize( "35" );

    SOURCE_ID_COLUMN.setName( "SOURCEID" );
    SOURCE_ID_COLUMN.setTypeCode( Types.BIGINT );
    SOURCE_ID_COLUMN.setPrimaryKey( true );

    TARGET_ID_COLUMN.setName( "TARGETID" );
    TARGET_ID_COLUMN.setTypeCode( Types.BIGINT );
    TARGET_ID_COLUMN.setPrimaryKey( true );

    TARGET_VALUE_COLUMN.setName( "TARGETVALUE" );
    TARGET_VALUE_COLUMN.setTypeCode( Types.VARCHAR );
    TARGET_VALUE_COLUMN.setSize( "255" );
    TARGET_VALUE_COLUMN.setPrimaryKey( true );
  }


  public StructureService( String name, DataSource dataSource, String schema )
  {
    this.name = name; 
    this.schema = schema;
    // PlatformFactory picks the platform that matches the database behind the data source.
    platform = PlatformFactory.createNewPlatformInstance( dataSource );
  }


  /**
   * An empty model of this service's schema.
   */
  private Database newDatabase()
  {
    Database database = new Database();
    database.setName( schema );
    return database;
  }


  public boolean tableExists( String tableName )
  {
    // Looks the name up case-insensitively in the cached model, not in the live database.
    return getModel().findTable( tableName, false ) != null;
  }


  public void createTables( List<Table> tables )
  {
    // Nothing happens, not even a cache reset, when J.notEmpty rejects the list.
    if( J.notEmpty( tables ) )
    {
      // A fresh model holding only the given tables, so the platform generates creation SQL for
      // just these tables.
      Database newDatabase = newDatabase();
      CreationParameters params = new CreationParameters();
      
      for( Table table : tables )
      {
        newDatabase.addTable( table );

        if( table instanceof TablePlus )
        {
          Map<String,String> creationParams = ((TablePlus)table).getCreationParams();
          for( Map.Entry<String,String> entry 
              : creationParams.entrySet() )
          {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            // Each parameter is bound to this table object, so it applies only when that table is
            // created.
            params.addParameter( table, paramName, paramValue );
          }
        }
      }

      synchronized( platform )
      {
        // The two false arguments mean no drop before creating, and stop at the first failing
        // statement.
        platform.createTables( newDatabase, params, false, false );
      }

      // Clears the cache so the next getModel sees the new tables.
      updateModel();
    }
  }
  

  /**
   * Adds the columns to the table and puts the table into the cached model. The whole cached model
   * is then altered against the database. The cache is reset afterwards.
   */
  public void addColumns( Table table, Collection<Column> columns )
  {
    table.addColumns( columns );
    Database database = getModel();
    // If the table object came from the cached model, nothing changes. A detached table of the
    // same name replaces the cached one, so alterTables works from the edited version.
    putTable( database, table );

    synchronized( platform )
    {
      // alterTables brings the live schema in line with the whole cached model, so any other edits
      // pending in that model are applied too; false stops at the first error.
      platform.alterTables( database, false );
    }

    updateModel();
  }


  /**
   * Puts the table into the model in place of any table of the same name.
   */
  private void putTable( Database database, Table table )
  {
    Table existing = database.findTable( table.getName() );
    // Identity check: the model's own instance needs nothing. Any other instance is removed by
    // name first, so the model never holds two tables with that name.
    if( existing != table )
    {
      if( existing != null )
        database.removeTable( existing );
      database.addTable( table );
    }
  }


  /**
   * Removes the columns from the table, then alters the whole cached model. As in addColumns, the
   * cache is reset afterwards.
   */
  public void removeColumns( Table table, Collection<Column> columns )
  {
    for( Column column : columns )
      table.removeColumn( column );

    Database database = getModel();
    putTable( database, table );

    synchronized( platform )
    {
      platform.alterTables( database, false );
    }

    updateModel();
  }


  /**
   * Returns the model, reading the schema
   * from the database if it is not cached.
   * 
   * @return The model.
   */
  public Database getModel()
  {
    // The field is read once into a local, so a concurrent updateModel that sets it to null cannot
    // make this call return null.
    Database current = model;
    if( current == null )
    { 
      synchronized( platform )
      {
        // Reads with only the schema given, with no model name, catalog or table-type filter.
        current = platform.readModelFromDatabase( null, null, schema, null );
        model = current;
      }
    }
    return current;
  }


  /**
   * Exposes the lock object too; callers that synchronize on it share the same serialization.
   */
  public Platform getPlatform()
  {
    return platform;
  }


  public void addForeignKeys( Map<String,List<ForeignKey>> foreignKeysByTable )
  {
    boolean changes = false;

    // Keys are table names looked up in the cached model. Each key must name an existing table,
    // because the lookup result is used without a null check.
    for( String tableName : foreignKeysByTable.keySet() )
    { 
      for( ForeignKey foreignKey : foreignKeysByTable.get( tableName ) )
      { 
        Table table = getModel().findTable( tableName );

        // Foreign keys already on the table are skipped, so a second call with the same map makes
        // no change and runs no alter.
        if( table.findForeignKey( foreignKey ) == null )
        {
          table.addForeignKey( foreignKey );
          changes = true;
        }
      }
    }

    if( changes )
    {
      synchronized( platform )
      {
        // Within this call nothing resets the cache, so getModel returns the same instance that
        // was edited above.
        platform.alterTables( getModel(), false );
      }

      updateModel();
    }
  }

  
  public boolean updateTable
  ( 
    TableDiff diff, 
    boolean addMissingColumns, 
    boolean removeSurplusColumns 
  )
  {
    // This step edits the cached model only; the live schema changes only in the alterTables call
    // below.
    boolean changes = 
      updateTableImpl( diff, addMissingColumns, removeSurplusColumns );

    if( changes )
    {
      synchronized( platform )
      {
        platform.alterTables( getModel(), false );
      }
      
      updateModel();
    }
    
    return changes;
  }


  public void dropTables( Collection<String> tableNames )
  {
    for( String tableName : tableNames )
    {
      // Names missing from the cached model are skipped. Each drop skips the cache reset, which
      // happens once after the loop.
      if( tableExists( tableName ) )
        dropTable( tableName, false );
    }
    
    updateModel();
  }


  public void dropTable( String tableName, boolean updateModel )
  {
    // Unknown names are ignored.
    Table table = getModel().findTable( tableName );
    if( table != null )
    { 
      dropTable( table, updateModel );
    }
  }


  public void dropTable( Table table, boolean updateModel )
  {
    synchronized( platform )
    {
      // true lets the platform continue past failing statements while dropping.
      platform.dropTable( getModel(), table, true );
    }
    
    if( updateModel )
    {
      updateModel();
    }
  }


  /**
   * Compares the given table with the cached table of the same name. Returns null when the columns
   * and tracked indexes match, otherwise a TableDiff holding only the parts that differ. The table
   * must exist in the cached model, since original is dereferenced for its indices.
   */
  public TableDiff createDiff( Table newTable )
  {
    TableDiff diff = null;
    String tableName = newTable.getName();      
    Table original = getModel().findTable( tableName );
    
    // Columns only in the new table, to be added.
    Collection<Column> addColumns = 
      DdlUtils.onlyInLeft( newTable, original );
    
    if( addColumns.size() > 0 )
    {
      if( diff == null )
      { 
        diff = new TableDiff( tableName );
      }

      diff.addColumns( addColumns );
    }
    
    // Reversed arguments give the columns only in the cached table, to be removed.
    Collection<Column> removeColumns =
      DdlUtils.onlyInLeft( original, newTable );

    if( removeColumns.size() > 0 )
    {
      if( diff == null )
      {
        diff = new TableDiff( tableName );
      }

      diff.removeColumns( removeColumns );
    }

    Set<Index> creatableIndexes = 
      new HashSet<Index>();

    Set<Index> removeableIndexes = 
      new HashSet<Index>();


    /* Indexes are matched by name. A matched index
     * that differs is dropped and created anew.
     */
    Map<String,Index> originalIndexes = 
      map( original.getIndices() );
    
    Map<String,Index> newIndexes = 
      map( newTable.getIndices() );
    
    for( Index originalIndex : originalIndexes.values() )
    { 
      // Upper-casing matches the keys built by map.
      String name = originalIndex.getName().toUpperCase();
      Index newIndex = newIndexes.get( name );
      
      if( newIndex == null )
      { 
        /* The index does not exist in the model anymore
         * -> remove!
         */
        removeableIndexes.add( originalIndex );
      }
      else if( ! originalIndex.equalsIgnoreCase( newIndex ) )
      {
        /* The index exists in the model but is not 
         * the same as the original index. This means
         * we have to remove the index and then create
         * the new index.
         */
        removeableIndexes.add( originalIndex );
        // Example: cached IDX_A on X and new IDX_A on X and Y differ, so IDX_A is dropped and the
        // new one is created.
        creatableIndexes.add( newIndex );
      }
    }
    
    // Second pass adds the indexes found only in the new table; indexes with matching names were
    // handled above.
    for( Index newIndex : newIndexes.values() )
    {
      String name = newIndex.getName().toUpperCase();
      Index originalIndex = originalIndexes.get( name );
      
      if( originalIndex == null )
      {
        creatableIndexes.add( newIndex );
      }
    }
    
    if( ! removeableIndexes.isEmpty() )
    {
      if( diff == null )
      {
        diff = new TableDiff( tableName );
      }

      diff.removeIndexes( removeableIndexes );
    }

    if( ! creatableIndexes.isEmpty() )
    {
      if( diff == null )
      {
        diff = new TableDiff( tableName );
      }
      
      diff.addIndexes( creatableIndexes );
    }
    
    return diff;   
  }


  /* Maps index names to indexes. Only indexes whose
   * names start with UNI_PK_ or IDX_ are included.
   */
  private Map<String,Index> map( Index[] indices )
  { 
    // Names are compared case-insensitively and stored upper-cased. So "idx_a" and "IDX_A" are
    // the same key, and indexes with other prefixes are never added or removed.
    Map<String,Index> map = new HashMap<String,Index>();
    
    for( Index index : indices )
    {
      String name = index.getName().toUpperCase();
      if( name.startsWith( "UNI_PK_" )
          || name.startsWith( "IDX_" ) )
      {
        map.put( name, index );
      }
    }
    
    return map;
  }


  /**
   * Applies every diff to the cached model, then runs a single alterTables for all of them.
   * Returns whether any diff changed something.
   */
  public boolean updateTables
  ( 
    List<TableDiff> diffs, 
    boolean addMissingColumns, 
    boolean removeSurplusColumns 
  )
  {
    boolean changes = false;

    for( TableDiff diff : diffs )
    { 
      // Every diff is applied even after a change is found; there is no short-circuit.
      if( updateTableImpl( diff, addMissingColumns, removeSurplusColumns ) )
      { 
        changes = true;
      }
    }

    if( changes )
    {
      synchronized( platform )
      {
        platform.alterTables( getModel(), false );
      }

      updateModel();
    }
    
    return changes;
  }

  
  private boolean updateTableImpl
  ( 
    TableDiff diff, 
    boolean addMissingColumns, 
    boolean removeSurplusColumns 
  )
  {
    // The diff's table must exist in the cached model, since the result is used without a null
    // check.
    Table original = getModel().findTable( diff.getTableName() );
    boolean changes = false;

    // The two flags gate only column changes; the diff's index changes are always applied.
    if( addMissingColumns && diff.hasAddColumns() )
    {
      original.addColumns( diff.getAddColumns() );
      changes = true;
    }

    if( removeSurplusColumns && diff.hasRemoveColumns() )
    {
      for( Column column : diff.getRemoveColumns() )
      {
        original.removeColumn( column );
      }

      changes = true;
    }
    
    for( Index index : diff.getRemoveableIndexes() )
    {
      // Each index in either list counts as a change, even if the table already matched.
      original.removeIndex( index );
      changes = true;
    }

    for( Index index : diff.getCreatableIndexes() )
    {
      original.addIndex( index );
      changes = true;
    }

    return changes;
  }


  public void updateModel()
  { 
    // While StructureServices reports updates suspended for this service, the cached model is
    // kept, so later edits and alters keep working on it.
    if( ! StructureServices.updatesSuspended( this ) )
      model = null;
  }

  
  public void dropAllTables()
  { 
    // First pass strips every foreign key from each table and collects those tables. Altering them
    // drops the constraints, so the tables can then be dropped in any order without one still
    // being referenced.
    Database databaseForeignKeys = 
      newDatabase();
    
    Database databaseDropTables = 
      newDatabase();
    
    for( Table table : getModel().getTables() )
    { 
      List<ForeignKey> foreignKeys = Arrays.asList( table.getForeignKeys() );
      if( foreignKeys.size() > 0 )
      { 
        for( ForeignKey foreignKey : foreignKeys )
        {
          // Foreign keys are removed from the cached table objects themselves; the cache is reset
          // at the end.
          table.removeForeignKey( foreignKey );
        }
        
        databaseForeignKeys.addTable( table );
      }
      
      databaseDropTables.addTable( table );
    }
    
    // Skipped when no table has foreign keys.
    if( databaseForeignKeys.getTableCount() > 0 )
    {
      synchronized( platform )
      {
        platform.alterTables( databaseForeignKeys, false );
      }
    }
    
    for( Table table : databaseDropTables.getTables() )
    {
      // Each drop skips the cache reset; a single reset follows the loop.
      dropTable( table, false );
    }
    
    updateModel();
  }

  
  public String toString()
  { 
    return name;
  }

  
  public String getName()
  { 
    return name;
  }
}
