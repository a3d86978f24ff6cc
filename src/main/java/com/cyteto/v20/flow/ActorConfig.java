/*
 * Persisted settings for an actor: a name, a type, a JDBC connection and an SQL statement
 * template. Each property has a getter, a setter and a getNull_/setNull_ pair, and every DEFAULT_
 * constant is null.
 */
package com.cyteto.v20.flow;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.entity.Entity;

public interface ActorConfig extends Entity {

    public final static String DEFAULT_Name = null;
    public final static String DEFAULT_Type = null;
    public final static JDBC DEFAULT_JdbcConnection = null;
    public final static String DEFAULT_SqlStatementTemplate = null;

    String getName();
    void setName( String value );
    boolean getNull_Name();
    void setNull_Name();

    String getType();
    void setType( String value );
    boolean getNull_Type();
    void setNull_Type();

    /**
     * Only this getter declares DataNotFoundException; the string getters do not.
     */
    JDBC getJdbcConnection() throws DataNotFoundException;
    void setJdbcConnection( JDBC value );
    boolean getNull_JdbcConnection();
    void setNull_JdbcConnection();

    String getSqlStatementTemplate();
    void setSqlStatementTemplate( String value );
    boolean getNull_SqlStatementTemplate();
    void setNull_SqlStatementTemplate();

}
