/*
 * A mutable, serializable bean for datastore configuration. Each setting is a private field with a
 * getter, mostly an override of DatastoreConfiguration, and a public setter that stores the value
 * as given, with no checks. The settings cover general datastore data, CSV options, separate
 * JDBC-style connection fields, prefixes for table and system names, and feature flags. Several
 * prefixes and flags start with non-null defaults; every other field stays null, false or 0 until
 * it is set. XMLDatastoreConfig builds on this class through its setters.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.ValueList;

import java.io.Serializable;

/**
 * Serializable datastore configuration holding plain values
 */
public class SnapshotDatastoreConfiguration
implements DatastoreConfiguration, Serializable {


    /**
     * Fixed stream identifier; Java serialization compares it on deserialization and rejects a
     * stream that carries a different value.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Datastore name
     */
    private String name;

    /**
     * Datastore type
     */
    private DatastoreType type;

    /**
     * Template data
     */
    private String templateDatastore;
    /**
     * Returned by getTemplateDirectory; the XMLDatastoreConfig constructors that take a template
     * directory set it.
     */
    private String templateDirectory;

    /**
     * LDAP config path
     */
    private String ldapConfigPath;

    /**
     * Mapping processor configuration
     */
    private String mappingProcessorConfigPath;

    /**
     * Replacements
     */
    private ValueList replacements;

    /**
     * JDBC
     */
    private String jdbc;


    /**
     * Create a new instance
     */
    public SnapshotDatastoreConfiguration(){
    }



    /**
     * Create a new instance
     */
    public SnapshotDatastoreConfiguration( String name ){
        // Goes through setName instead of assigning the field, and a null name is accepted and
        // stored.
        setName( name );
    }




    /**
     * Get datastore name
     */
    @Override
    public String getName(){
        return name;
    }




    /**
     * Set datastore name
     */
    public void setName( String name ){
        // No null or empty check; toString also returns this value.
        this.name = name;
    }




    /**
     * Get datastore type
     */
    @Override
    public DatastoreType getType(){
        // Null until setType is called; XMLDatastoreConfig always sets it to XML.
        return type;
    }




    /**
     * Set datastore type
     */
    public void setType( DatastoreType type ){
        this.type = type;
    }




    /**
     * Get template datastore name
     */
    public String getTemplateDatastore(){
        return templateDatastore;
    }




    /**
     * Set template datastore name
     */
    public void setTemplateDatastore( String templateDatastore ){
        this.templateDatastore = templateDatastore;
    }




    /**
     * Get template directory
     */
    @Override
    public String getTemplateDirectory(){
        return templateDirectory;
    }




    /**
     * Set template directory
     */
    public void setTemplateDirectory( String templateDirectory ){
        this.templateDirectory = templateDirectory;
    }




    /**
     * Get LDAP config path
     */
    @Override
    public String getLdapConfigPath(){
        return ldapConfigPath;
    }




    /**
     * Set LDAP config path
     */
    public void setLdapConfigPath( String ldapConfigPath ){
        this.ldapConfigPath = ldapConfigPath;
    }




    /**
     * Get mapping processor config path
     */
    @Override
    public String getMappingProcessorConfigPath(){
        return mappingProcessorConfigPath;
    }




    /**
     * Set mapping processor config path
     */
    public void setMappingProcessorConfigPath( String mappingProcessorConfigPath ){
        this.mappingProcessorConfigPath = mappingProcessorConfigPath;
    }




    /**
     * Get replacements
     */
    @Override
    public ValueList getReplacements(){
        return replacements;
    }




    /**
     * Set replacements
     */
    public void setReplacements( ValueList replacements ){
        // Keeps the given reference itself, so getReplacements hands out that same ValueList
        // instance.
        this.replacements = replacements;
    }




    /**
     * Get JDBC config
     */
    @Override
    public String getJDBC(){
        // The JDBC setting is a single String here; the separate driver, URL, user, password and
        // dialect fields further down are kept apart from it.
        return jdbc;
    }




    /**
     * Set JDBC config
     */
    public void setJDBC( String jdbc ){
        this.jdbc = jdbc;
    }




    /*
     * CSV
     */


    /**
     * Enable mapping?
     */
    private boolean mappingEnabled = false;
    /**
     * Starts false; only setMappingEnabled changes it.
     */
    @Override
    public boolean getMappingEnabled(){
        return mappingEnabled;
    }
    public void setMappingEnabled( boolean mappingEnabled ){
        this.mappingEnabled = mappingEnabled;
    }



    /**
     * Path
     */
    private String path;
    /**
     * Null until set; every XMLDatastoreConfig constructor sets it from its path argument.
     */
    @Override
    public String getPath(){
        return path;
    }
    public void setPath( String path ){
        this.path = path;
    }




    /**
     * CSV string delimiter
     */
    private String stringDelimiter;
    /**
     * Null until set; no default delimiter is supplied.
     */
    @Override
    public String getStringDelimiter(){
        return stringDelimiter;
    }
    public void setStringDelimiter( String stringDelimiter ){
        this.stringDelimiter = stringDelimiter;
    }



    /**
     * CSV item delimiter
     */
    private String itemSeparator;
    /**
     * Null until set, like the string delimiter.
     */
    @Override
    public String getItemSeparator(){
        return itemSeparator;
    }
    public void setItemSeparator( String itemSeparator ){
        this.itemSeparator = itemSeparator;
    }



    /**
     * CSV header line?
     */
    private boolean headerLine = false;
    /**
     * Starts false, so a header line is off unless it is enabled.
     */
    @Override
    public boolean getHeaderLine(){
        return headerLine;
    }
    public void setHeaderLine( boolean headerLine ){
        this.headerLine = headerLine;
    }



    /**
     * CSV field encoding?
     */
    private boolean encoded = false;
    /**
     * Starts false; set independently of the header-line flags.
     */
    @Override
    public boolean getEncoded(){
        return encoded;
    }
    public void setEncoded( boolean encoded ){
        this.encoded = encoded;
    }



    /**
     * CSV force String?
     */
    private boolean stringForced = false;
    /**
     * Starts false.
     */
    @Override
    public boolean getStringForced(){
        return stringForced;
    }
    public void setStringForced( boolean stringForced ){
        this.stringForced = stringForced;
    }



    /**
     * CSV encoded header line?
     */
    private boolean encodedHeaderLine = false;
    /**
     * Starts false and is stored independently of headerLine; nothing here ties the two flags
     * together.
     */
    @Override
    public boolean getEncodedHeaderLine(){
        return encodedHeaderLine;
    }
    public void setEncodedHeaderLine( boolean encodedHeaderLine ){
        this.encodedHeaderLine = encodedHeaderLine;
    }




    /**
     * Create most likely?
     */
    private boolean createMostLikely = false;
    /**
     * Starts false.
     */
    @Override
    public boolean getCreateMostLikely(){
        return createMostLikely;
    }
    public void setCreateMostLikely( boolean createMostLikely ){
        this.createMostLikely = createMostLikely;
    }




    /**
     * Classname
     */
    private String classname;
    /**
     * Null until set.
     */
    @Override
    public String getClassname(){
        return classname;
    }
    public void setClassname( String classname ){
        this.classname = classname;
    }




    /**
     * Server
     */
    private String server;
    @Override
    public String getServer(){
        return server;
    }
    public void setServer( String server ){
        this.server = server;
    }




    /**
     * Port
     */
    private String port;
    /**
     * Kept as a String, not a number, so no range or format check is made here.
     */
    @Override
    public String getPort(){
        return port;
    }
    public void setPort( String port ){
        this.port = port;
    }




    /**
     * Template
     */
    private String template;
    /**
     * Null until set; separate from templateDatastore and templateDirectory.
     */
    @Override
    public String getTemplate(){
        return template;
    }
    public void setTemplate( String template ){
        this.template = template;
    }




    /**
     * Use cache?
     */
    private boolean useCache = false;
    /**
     * Starts false; XMLDatastoreConfig sets it from its cached argument.
     */
    @Override
    public boolean getUseCache(){
        return useCache;
    }
    public void setUseCache( boolean useCache ){
        this.useCache = useCache;
    }


    /**
     * Table prefix
     */
    private String tablePrefix = "p";
    /**
     * Defaults to "p" until setTablePrefix replaces it; the setter accepts null as well.
     */
    @Override
    public String getTablePrefix(){
        return tablePrefix;
    }
    public void setTablePrefix( String tablePrefix ){
        this.tablePrefix = tablePrefix;
    }

    /**
     * Defaults to "m"; kept separate from tablePrefix.
     */
    private String multiClientTablePrefix = "m";
    @Override
    public String getMultiClientTablePrefix() {
        return multiClientTablePrefix;
    }
    public void setMultiClientTablePrefix( String value ){
        multiClientTablePrefix = value;
    }


    /**
     * No default, so this stays null until it is set, unlike the table prefixes.
     */
    private String columnPrefix;
    @Override
    public String getColumnPrefix() {
        return columnPrefix;
    }
    public void setColumnPrefix( String value ){
        columnPrefix = value;
    }


    /**
     * System prefix
     */
    private String systemPrefix = "sys";
    /**
     * Defaults to "sys".
     */
    @Override
    public String getSystemPrefix(){
        return systemPrefix;
    }
    public void setSystemPrefix( String systemPrefix ){
        this.systemPrefix = systemPrefix;
    }


    /**
     * Multiclient system prefix
     */
    private String multiClientSystemPrefix = "mcl";
    /**
     * Defaults to "mcl"; kept separate from systemPrefix.
     */
    @Override
    public String getMultiClientSystemPrefix(){
        return multiClientSystemPrefix;
    }
    public void setMultiClientSystemPrefix( String multiClientSystemPrefix ){
        this.multiClientSystemPrefix = multiClientSystemPrefix;
    }


    /**
     * Starts true, one of the few flags here that default to true, along with
     * supportCompoundDocuments, multiClientDatastore and initClient.
     */
    private boolean fullFeatured = true;
    @Override
    public boolean getFullFeatured() {
        return fullFeatured;
    }

    public void setFullFeatured( boolean value ){
        fullFeatured = value;
    }

    /**
     * Null until set.
     */
    private String autoFillDatastore;
    @Override
    public String getAutoFillDatastore() {
        return autoFillDatastore;
    }

    public void setAutoFillDatastore( String value ){
        autoFillDatastore = value;
    }

    /**
     * Null until set, like header, tail, mask and intermediate below.
     */
    private String filenameSuffix;
    @Override
    public String getFilenameSuffix() {
        return filenameSuffix;
    }

    public void setFilenameSuffix( String value ){
        filenameSuffix = value;
    }

    private String header;
    @Override
    public String getHeader() {
        return header;
    }

    public void setHeader( String value ){
        header = value;
    }

    private String tail;
    @Override
    public String getTail() {
        return tail;
    }

    public void setTail( String value ){
        tail = value;
    }

    private String mask;
    @Override
    public String getMask() {
        return mask;
    }

    public void setMask( String value ){
        mask = value;
    }

    private String intermediate;
    @Override
    public String getIntermediate() {
        return intermediate;
    }

    public void setIntermediate( String value ){
        intermediate = value;
    }


    /**
     * Starts false.
     */
    private boolean useLines = false;
    @Override
    public boolean getUseLines() {
        return useLines;
    }

    public void setUseLines( boolean value ){
        useLines = value;
    }

    /**
     * First of the separate connection fields (driver, URL, user, password, dialect); all stay
     * null until set.
     */
    private String driver;
    @Override
    public String getDriver() {
        return driver;
    }

    public void setDriver( String driver ){
        this.driver = driver;
    }

    private String url;
    @Override
    public String getURL() {
        return url;
    }

    public void setURL( String url ){
        this.url = url;
    }

    private String user;
    @Override
    public String getUser() {
        return user;
    }

    public void setUser( String user ){
        this.user = user;
    }

    private String password;
    /**
     * Returned exactly as stored, as a plain string.
     */
    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword( String password ){
        this.password = password;
    }

    private SqlDialect dbms;
    @Override
    public SqlDialect getDBMS() {
        return dbms;
    }

    public void setDBMS( SqlDialect dbms ){
        this.dbms = dbms;
    }


    /**
     * A Boolean object, so null is possible in addition to true and false.
     */
    private Boolean tableNamesLowerCase;
    @Override
    public Boolean getTableNamesLowerCase() {
        return tableNamesLowerCase;
    }
    public void setTableNamesLowerCase( Boolean value ){
        this.tableNamesLowerCase = value;
    }


    /**
     * Null until set.
     */
    private String externalDatastoreName;
    @Override
    public String getExternalDatastoreName() {
        return externalDatastoreName;
    }

    public void setExternalDatastoreName( String value ){
        externalDatastoreName = value;
    }

    /**
     * Kept as a plain String and returned unchanged.
     */
    private String documentActions;
    @Override
    public String getDocumentActions() {
        return documentActions;
    }

    public void setDocumentActions( String value ){
        documentActions = value;
    }



    /**
     * Starts true; every XMLDatastoreConfig constructor overwrites it from its argument.
     */
    private boolean supportCompoundDocuments = true;
    @Override
    public boolean getSupportCompoundDocuments(){
        return supportCompoundDocuments;
    }
    public void setSupportCompoundDocuments( boolean value ){
        supportCompoundDocuments = value;
    }



    /**
     * Starts false.
     */
    private boolean supportHistory = false;
    @Override
    public boolean getSupportHistory(){
        return supportHistory;
    }
    public void setSupportHistory( boolean value ){
        supportHistory = value;
    }



    /**
     * Starts false.
     */
    private boolean supportArchive = false;
    @Override
    public boolean getSupportArchive(){
        return supportArchive;
    }
    public void setSupportArchive( boolean value ){
        supportArchive = value;
    }



    /**
     * Starts false; only the XMLDatastoreConfig constructors that take a supportCheckStructure
     * argument change it.
     */
    private boolean supportCheckStructure = false;
    @Override
    public boolean getSupportCheckStructure(){
        return supportCheckStructure;
    }
    public void setSupportCheckStructure( boolean value ){
        supportCheckStructure = value;
    }



    /**
     * Multiclient datastore?
     */
    private boolean multiClientDatastore = true;
    /**
     * Starts true; XMLDatastoreConfig turns it off for names ending in " Templates".
     */
    @Override
    public boolean getMultiClientDatastore(){
        return multiClientDatastore;
    }
    public void setMultiClientDatastore( boolean multiClientDatastore ){
        this.multiClientDatastore = multiClientDatastore;
    }


    /**
     * Init client data in multiclient datastores?
     */
    private boolean initClient = true;
    /**
     * Starts true.
     */
    @Override
    public boolean getInitClient(){
        return initClient;
    }
    public void setInitClient( boolean initClient ){
        this.initClient = initClient;
    }


    /**
     * Init order
     */
    private int initOrder = 0;
    /**
     * Starts at 0; any int, including a negative one, is accepted.
     */
    @Override
    public int getInitOrder(){
        return initOrder;
    }
    public void setInitOrder( int initOrder ){
        this.initOrder = initOrder;
    }


    /**
     * Defaults to "x".
     */
    private String xrefPrefix = "x";
    @Override
    public String getXrefPrefix(){
        return xrefPrefix;
    }
    public void setXrefPrefix( String xrefPrefix ){
        this.xrefPrefix = xrefPrefix;
    }

    private String schema;
    @Override
    public String getSchema(){
        return schema;
    }
    /**
     * Unlike most setters here, this one overrides a supertype method, so it can be called through
     * a DatastoreConfiguration reference.
     */
    @Override
    public void setSchema( String schema ){
        this.schema = schema;
    }


    /**
     * Returns only the datastore name, so string conversions show just the name; the result is
     * null when no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }


    /**
     * No default; stays null until set, separate from tablePrefix.
     */
    private String tablePrefix2;
    @Override
    public String getTablePrefix2(){
        return tablePrefix2;
    }
    public void setTablePrefix2( String value ){
        tablePrefix2 = value;
    }


    /**
     * Starts false.
     */
    private boolean unicode = false;
    @Override
    public boolean getUnicode(){
        return unicode;
    }
    public void setUnicode( boolean value ){
        unicode = value;
    }


    /**
     * Starts false.
     */
    private boolean createDescriptiveIndexes = false;
    @Override
    public boolean getCreateDescriptiveIndexes(){
        return createDescriptiveIndexes;
    }
    public void setCreateDescriptiveIndexes( boolean value ){
        createDescriptiveIndexes = value;
    }


    /**
     * Null until set; nothing here checks the value.
     */
    private String mysqlEngine;
    @Override
    public String getMysqlEngine(){
        return mysqlEngine;
    }
    public void setMysqlEngine( String value ){
        mysqlEngine = value;
    }


    /**
     * Null until set.
     */
    private String templateFactoryName;
    @Override
    public String getTemplateFactoryName(){
        return templateFactoryName;
    }
    public void setTemplateFactoryName( String value ){
        templateFactoryName = value;
    }


}
