/*
 * Configures the preference datastore as an SQL snapshot datastore named UserPref on the Default
 * JDBC connection, with templates read from config/templates/userpref. It sets the plain and
 * multi-client table, column and system prefixes, and it turns on the full feature set, caching
 * and structure checks while leaving client initialization off.
 */
package com.cyteto.v20.userpref.impl;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * The configuration for user preferences.
 * 
 * 
 */
public class PreferenceDatastoreConfiguration extends
    SnapshotDatastoreConfiguration {

  private static final long serialVersionUID = 1L;

  private static final String SQL_PREFIX = "pref";
  private static final String SQL_PREFIX2 = "USERPREF";
  private static final String MULIT_CLIENT_TABLE_PREFIX = "pf";
  private static final String MULIT_CLIENT_COLLECTIONS_PREFIX = "pfxref";

  public PreferenceDatastoreConfiguration() {
    super();
    setType(DatastoreType.SQL);
    setName("UserPref");
    setJDBC("Default");

    setTemplateDirectory("config/templates/userpref");

    setTablePrefix(SQL_PREFIX);
    setTablePrefix2(SQL_PREFIX2);
    setColumnPrefix(SQL_PREFIX);
    setSystemPrefix(SQL_PREFIX);

    setMultiClientTablePrefix(MULIT_CLIENT_TABLE_PREFIX);
    setMultiClientSystemPrefix(MULIT_CLIENT_COLLECTIONS_PREFIX);

    setFullFeatured(true);
    setUseCache(true);
    setSupportCheckStructure(true);
    setInitClient(false);
  }

}
