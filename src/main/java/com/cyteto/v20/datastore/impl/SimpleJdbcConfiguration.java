/*
 * Holds one set of JDBC connection settings. Every value is passed once to the constructor and
 * returned unchanged by the JdbcConfiguration getters. No setters exist, so an instance keeps the
 * values it was built with.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.JdbcConfiguration;
import com.cyteto.v20.datastore.SqlDialect;

public class SimpleJdbcConfiguration
implements JdbcConfiguration {


    private String name;
    private String driverClass;
    private String databaseUrl;
    private String user;
    private String password;
    private SqlDialect dialect;
    /**
     * A Boolean object rather than a primitive, so it can be null as well as true or false, and
     * callers must allow for null.
     */
    private Boolean tableNamesLowerCase;


    /**
     * Nothing is checked here; null arguments are stored as given and returned by the getters.
     */
    public SimpleJdbcConfiguration(
        String name,
        String driverClass,
        String databaseUrl,
        String user,
        String password,
        SqlDialect dialect,
        Boolean tableNamesLowerCase
    ){
        this.name = name;
        this.driverClass = driverClass;
        this.databaseUrl = databaseUrl;
        this.user = user;
        this.password = password;
        this.dialect = dialect;
        this.tableNamesLowerCase = tableNamesLowerCase;
    }




    @Override
    public String getName(){
        return name;
    }




    @Override
    public String getDriverClass(){
        return driverClass;
    }




    @Override
    public String getDatabaseUrl(){
        return databaseUrl;
    }




    @Override
    public String getUser(){
        return user;
    }




    @Override
    public String getPassword(){
        // Returns the password exactly as it was passed in, as a plain string.
        return password;
    }




    @Override
    public SqlDialect getDialect(){
        return dialect;
    }




    @Override
    public Boolean getTableNamesLowerCase(){
        return tableNamesLowerCase;
    }



}
