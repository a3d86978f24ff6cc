/*
 * Holds the naming options for mapping documents to SQL tables: table, relation-table and column
 * prefixes, the target database flags, the identifier case and an optional MySQL engine. The
 * configuring constructor copies the prefixes from a DatastoreConfiguration and fixes the
 * relation-table prefix to X; the no-argument constructor leaves prefixes and engine null, both
 * flags false and the case upper.
 */
package com.cyteto.v20.sql;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DatastoreConfiguration;

public class MappingConfig {
    
    private String tablePrefix;
    private String relationTablePrefix;
    private String columnPrefix;
    private boolean sqlServer;
    private boolean mysql;
    
    public MappingConfig() {
    }
    
    public MappingConfig( DatastoreConfiguration datastoreConfig, boolean isSqlServer, boolean isMysql ) {
        setTablePrefix( datastoreConfig.getTablePrefix2() );
        setColumnPrefix( datastoreConfig.getColumnPrefix() );
        setRelationTablePrefix( "X" );
        String engine = datastoreConfig.getMysqlEngine();
        // The engine text must match a MysqlEngine constant name exactly; an unknown name is
        // logged and the engine stays null instead of failing construction.
        if ( J.notEmpty( engine ) ) {
            try {
                setMysqlEngine( MysqlEngine.valueOf( engine ) );
            } catch ( Exception ex ) {
                BsmLogger.log( ex );
            }
        }
        sqlServer = isSqlServer;
        mysql = isMysql;
        // The field initializer for nameCase runs before this constructor body although it is
        // declared last, so MySQL ends up with lower case and every other database keeps upper
        // case.
        if ( mysql ) nameCase = NameCase.LowerCase;
    }
    
    public String getTablePrefix() {
        return tablePrefix;
    }

    public void setTablePrefix( String tablePrefix ) {
        this.tablePrefix = tablePrefix;
    }

    public String getRelationTablePrefix() {
        return relationTablePrefix;
    }

    public void setRelationTablePrefix( String relationTablePrefix ) {
        this.relationTablePrefix = relationTablePrefix;
    }

    public String getColumnPrefix() {
        return columnPrefix;
    }

    public void setColumnPrefix( String columnPrefix ) {
        this.columnPrefix = columnPrefix;
    }

    public boolean getSqlServer() {
        return sqlServer;
    }

    public void setSqlServer( boolean sqlServer ) {
        this.sqlServer = sqlServer;
    }
    
    public boolean getMysql() {
        return mysql;
    }
    
    public void setMysql( boolean mysql ) {
        this.mysql = mysql;
    }
    
    public NameCase getNameCase() {
        return nameCase;
    }
    
    public void setNameCase( NameCase nameCase ) {
        this.nameCase = nameCase;
    }
    
    public MysqlEngine getMysqlEngine() {
        return mysqlEngine;
    }
    
    public void setMysqlEngine( MysqlEngine mysqlEngine ) {
        this.mysqlEngine = mysqlEngine;
    }
    
    
    
    private NameCase nameCase = NameCase.UpperCase;
    private MysqlEngine mysqlEngine;

}
