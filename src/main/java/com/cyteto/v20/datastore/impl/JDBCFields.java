/*
 * Names of the document fields read by DocumentBasedJdbcConfiguration; they match the keys of the
 * full JDBC validity string.
 */
package com.cyteto.v20.datastore.impl;

public interface JDBCFields {
  
  final static String FIELD_NAME = "Name";
  final static String FIELD_DRIVER = "Driver";
  final static String FIELD_URL = "URL";
  final static String FIELD_USER = "User";
  final static String FIELD_PASSWORD = "Password";
  final static String FIELD_DBMS = "DBMS";
  final static String FIELD_TABLE_NAMES_LOWER_CASE = "TableNamesLowerCase";
  
}
