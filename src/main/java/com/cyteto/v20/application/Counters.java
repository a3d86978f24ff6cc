/*
 * Declares named counters that hand out next values, either at a fixed level (server, application,
 * transaction) or at a given session scope, where they can also be read and set.
 */
package com.cyteto.v20.application;

public interface Counters
  {
  
  int nextServerCounter( String name );

  int nextApplicationCounter( String name );

  int nextTransactionCounter( String name );

  int nextCounter( 
    com.cyteto.v20.common.Constants.SessionContext scope,
    String name
    );

  int getCounter( 
    com.cyteto.v20.common.Constants.SessionContext scope,
    String name
    );
  
  void setCounter( 
    com.cyteto.v20.common.Constants.SessionContext scope,
    String name,
    int value
    );


  }
