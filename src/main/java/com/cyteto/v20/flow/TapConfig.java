/*
 * Describes, in persisted form, the settings a tap is built from. These are its name and type,
 * actors for success and failure, and settings for several kinds of sources: a named query, an
 * Idql query, an LDAP server with a filter expression, a JDBC connection with an SQL query, a file
 * directory with a file pattern, and a collection of compound taps. Each property has a getter and
 * a setter plus a getNull_/setNull_ pair, and every DEFAULT_ constant here is null.
 */
package com.cyteto.v20.flow;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.ldap.LdapServerConfig;

import java.util.Collection;

public interface TapConfig extends Entity {

    public final static String DEFAULT_Name = null;
    public final static String DEFAULT_Type = null;
    public final static ActorConfig DEFAULT_OnSuccessActor = null;
    public final static ActorConfig DEFAULT_OnFailureActor = null;
    public final static String DEFAULT_NamedQuery = null;
    public final static String DEFAULT_Idql = null;
    public final static LdapServerConfig DEFAULT_LdapServer = null;
    public final static String DEFAULT_LdapFilterExpression = null;
    public final static JDBC DEFAULT_JdbcConnection = null;
    public final static String DEFAULT_SqlQuery = null;
    public final static String DEFAULT_FileDirectory = null;
    public final static String DEFAULT_FilePattern = null;
    public final static Collection DEFAULT_CompoundTaps = null;

    String getName();
    void setName( String value );
    boolean getNull_Name();
    void setNull_Name();

    String getType();
    void setType( String value );
    boolean getNull_Type();
    void setNull_Type();

    /**
     * The actor getters, like the LDAP server and JDBC getters, declare DataNotFoundException; the
     * plain string getters do not.
     */
    ActorConfig getOnSuccessActor() throws DataNotFoundException;
    void setOnSuccessActor( ActorConfig value );
    boolean getNull_OnSuccessActor();
    void setNull_OnSuccessActor();

    ActorConfig getOnFailureActor() throws DataNotFoundException;
    void setOnFailureActor( ActorConfig value );
    boolean getNull_OnFailureActor();
    void setNull_OnFailureActor();

    String getNamedQuery();
    void setNamedQuery( String value );
    boolean getNull_NamedQuery();
    void setNull_NamedQuery();

    String getIdql();
    void setIdql( String value );
    boolean getNull_Idql();
    void setNull_Idql();

    LdapServerConfig getLdapServer() throws DataNotFoundException;
    void setLdapServer( LdapServerConfig value );
    boolean getNull_LdapServer();
    void setNull_LdapServer();

    String getLdapFilterExpression();
    void setLdapFilterExpression( String value );
    boolean getNull_LdapFilterExpression();
    void setNull_LdapFilterExpression();

    JDBC getJdbcConnection() throws DataNotFoundException;
    void setJdbcConnection( JDBC value );
    boolean getNull_JdbcConnection();
    void setNull_JdbcConnection();

    String getSqlQuery();
    void setSqlQuery( String value );
    boolean getNull_SqlQuery();
    void setNull_SqlQuery();

    String getFileDirectory();
    void setFileDirectory( String value );
    boolean getNull_FileDirectory();
    void setNull_FileDirectory();

    String getFilePattern();
    void setFilePattern( String value );
    boolean getNull_FilePattern();
    void setNull_FilePattern();

    /**
     * The collection is raw, so this interface does not fix its element type.
     */
    Collection getCompoundTaps();
    void setCompoundTaps( Collection value );
    boolean getNull_CompoundTaps();
    void setNull_CompoundTaps();

}
