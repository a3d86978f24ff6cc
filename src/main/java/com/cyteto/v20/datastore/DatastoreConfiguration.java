package com.cyteto.v20.datastore;

import com.cyteto.v20.document.ValueList;

/**
 * A DatastoreConfiguration contains neccessary properties to create a Datastore
 * implementation.
 *
 */
public interface DatastoreConfiguration {

  /**
   * Defaults that implementations use when a setting is absent.
   */
  final static boolean DEFAULT_MAPPING_ENABLED = false;
  final static boolean DEFAULT_HEADER_LINE = false;
  final static boolean DEFAULT_ENCODED = false;
  final static boolean DEFAULT_ENCODED_HEADER_LINE = false;
  final static boolean DEFAULT_STRING_FORCED = false;
  final static boolean DEFAULT_CREATE_MOST_LIKELY = false;
  final static boolean DEFAULT_USE_CACHE = false;
  final static boolean DEFAULT_FULL_FEATURED = true;
  final static boolean DEFAULT_USE_LINES = false;
  final static boolean DEFAULT_TABLE_NAMES_LOWER_CASE = true;
  final static boolean DEFAULT_SUPPORT_COMPOUND_DOCUMENTS = true;
  final static boolean DEFAULT_SUPPORT_HISTORY = false;
  final static boolean DEFAULT_SUPPORT_ARCHIVE = false;
  final static boolean DEFAULT_SUPPORT_CHECK_STUCTURE = false;
  /**
   * The single-client and multi-client variants differ only by prefix. For example, system tables
   * get "sys" or "mcl", and data tables get "p" or "m".
   */
  final static String DEFAULT_SINGLE_CLIENT_SYSTEM_PREFIX = "sys";
  final static String DEFAULT_MULTI_CLIENT_SYSTEM_PREFIX = "mcl";
  final static String DEFAULT_SINGLE_CLIENT_TABLE_PREFIX = "p";
  final static String DEFAULT_MULTI_CLIENT_TABLE_PREFIX = "m";
  final static boolean DEFAULT_MULTI_CLIENT_DATASTORE = true;
  final static boolean DEFAULT_INIT_CLIENT = true;
  /**
   * Init order 0 is the default rank for getInitOrder.
   */
  final static int DEFAULT_INIT_ORDER = 0;
  final static String DEFAULT_XREF_PREFIX = "x";
  

  /**
   * Returns the datastore name.
   * @return The name
   */
  public String getName();


  /**
   * Returns the factory name for template handling.
   * @return Template factory name
   */
  public String getTemplateFactoryName();


  /**
   * Returns the datastore type.
   * @return The datastore type
   */
  public DatastoreType getType();


  /**
   * Returns the directory where templates are stored.
   * @return Directory for templates
   */
  public String getTemplateDirectory();


  /**
   * Returns the path to the configuration for LDAP integration.
   * @return Path usable with fullname()
   */
  public String getLdapConfigPath();


  /**
   * Returns the folder containing mapping processor. Might be a fullname.
   * @return Path to the mapping processor folder
   */
  public String getMappingProcessorConfigPath();

  
  /**
   * Returns replacements.
   * @return Replacements as document values
   */
  public ValueList getReplacements();


  /**
   * Returns the JDBC connection string.
   * @return JDBC Connection
   */
  public String getJDBC();


  /**
   * Returns true when mapping is turned on.
   * @return Flag
   */
  public boolean getMappingEnabled();


  /**
   * Returns the datastore path.
   * @return Path
   */
  public String getPath();


  /**
   * Returns the string delimiter.
   * @return Delimiter
   */
  public String getStringDelimiter();


  /**
   * Returns the item separator.
   * @return Seperator
   */
  public String getItemSeparator();


  /**
   * Returns true when header lines should be saved in text files.
   * @return Flag
   */
  public boolean getHeaderLine();


  /**
   * Returns true when encoded.
   * @return Flag
   */
  public boolean getEncoded();


  /**
   * Returns true when strings should always be saved in delimiters.
   * @return Flag
   */
  public boolean getStringForced();


  /**
   * Returns true when header lines should be saved in encrypted files.
   * @return Flag
   */
  public boolean getEncodedHeaderLine();


  /**
   * Returns true when datastore should try created most likely document type
   * @return Flag
   */
  public boolean getCreateMostLikely();


  /**
   * Returns the JDBC classname.
   * @return Classname
   */
  public String getClassname();


  /**
   * Returns the database server name.
   * @return Servername
   */
  public String getServer();


  /**
   * Returns the datastore port.
   * @return Port (as string)
   */
  public String getPort();


  /**
   * Returns the datastore template.
   * @return Template name
   */
  public String getTemplate();


  /**
   * Returns true when the datastore should use the meta cache.
   * @return Flag
   */
  public boolean getUseCache();


  /**
   * Returns the SQL table prefix.
   * @return Table prefix
   */
  public String getTablePrefix();


  /**
   * Returns a second SQL table prefix.
   * @return Table prefix
   */
  public String getTablePrefix2();


  /**
   * Returns the table prefix for multi client tables.
   * @return Table prefix for multi client tables
   */
  public String getMultiClientTablePrefix();


  /**
   * Returns the SQL column prefix.
   * @return Column prefix
   */
  public String getColumnPrefix();


  /**
   * Returns the SQL prefix for system tables.
   * @return Table prefix
   */
  public String getSystemPrefix();


  /**
   * Returns the multi client SQL prefix for system tables.
   * @return Table prefix for system tables in multi client datastores
   */
  public String getMultiClientSystemPrefix();


  /**
   * Returns true when datastore is full featured.
   * @return Flag
   */
  public boolean getFullFeatured();


  /**
   * Returns the datastore used for auto fill.
   * @return Name of auto fill datastore
   */
  public String getAutoFillDatastore();


  /**
   * Returns the filename suffix.
   * @return Suffix
   */
  public String getFilenameSuffix();


  /**
   * Returns the header.
   * @return Header
   */
  public String getHeader();


  /**
   * Returns the tail.
   * @return Tail
   */
  public String getTail();


  /**
   * Returns the mask.
   * @return Mask
   */
  public String getMask();


  /**
   * Returns the intermediate.
   * @return Intermediate
   */
  public String getIntermediate();


  /**
   * Returns true when using simple line separator as item separator.
   * @return Flag
   */
  public boolean getUseLines();


  /**
   * Returns the JDBC driver string.
   * @return Driver string
   */
  public String getDriver();


  /**
   * Returns the JDBC URL.
   * @return JDBC URL
   */
  public String getURL();


  /**
   * Returns the JDBC user.
   * @return User
   */
  public String getUser();


  /**
   * Returns the JDBC password.
   * @return Password
   */
  public String getPassword();


  /**
   * Returns the database dialect to be used.
   * @return Dialect
   */
  public SqlDialect getDBMS();


  /**
   * Returns true when table names should be lower case in SQL statements.
   */
  public Boolean getTableNamesLowerCase();


  /**
   * Returns the name of another datastore this one should use when not finding
   * information in the own files.
   * @return Name of external datastore
   */
  public String getExternalDatastoreName();


  /**
   * Returns the name of the template handler to be used for special document
   * persistence actions.
   * @return Name of document actions classes
   */
  public String getDocumentActions();


  /**
   * Returns true when datastore supports compound documents.
   * @return Flag
   */
  public boolean getSupportCompoundDocuments();


  /**
   * Returns true when datastore has history feature.
   * @return Flag
   */
  public boolean getSupportHistory();


  /**
   * Returns true when datastore has archive feature.
   * @return Flag
   */
  public boolean getSupportArchive();


  /**
   * Returns true when datastore should check structure.
   * @return Flag
   */
  public boolean getSupportCheckStructure();


  /**
   * Returns true when datastore is a multi client datastore.
   * @return Flag
   */
  public boolean getMultiClientDatastore();


  /**
   * Returns true when datastore should be initialized for a specific client.
   * @return Flag
   */
  public boolean getInitClient();


  /**
   * Returns the order datastore should be initialized.
   * @return Order
   */
  public int getInitOrder();


  /**
   * Returns the datastore xref table prefix.
   * @return Prefix
   */
  public String getXrefPrefix();


  /**
   * Returns the datastore schema.
   * @return Schema
   */
  public String getSchema();


  /**
   * Sets the datastore schema.
   */
  public void setSchema( String schema );

  
  /**
   * Returns the unicode flag.
   * @return Flag
   */
  public boolean getUnicode();
  

  /**
   * Returns true when descriptive indexes should be created.
   * @return Flag
   */
  public boolean getCreateDescriptiveIndexes();
  
  
  /**
   * Returns the MySQL engine to be used.
   * @return Engine name
   */
  public String getMysqlEngine();
  
}
