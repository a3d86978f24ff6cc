/*
 * Wraps a datastore definition document and answers configuration questions from it, falling back
 * to defaults taken from a comma-separated validity string chosen by datastore type. The static
 * factory picks the validity string from the document's Type field, or from whether a JDBC field
 * is present. The constructor parses that string into a name-to-default map, and most getters read
 * through the private lookup: document value first, then the default, failing when the default is
 * the required marker. Boolean getters convert the string and supply their own fallback when
 * neither source has the field. Several getters, such as type, replacements, init order, xref
 * prefix and schema, read the document directly and ignore the validity defaults.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.TemplateFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An implementation of {@link DatastoreConfiguration} based on
 * Document objects.
 *
 */
public class DocumentBasedDatastoreConfig implements DatastoreConfiguration, Serializable {

  private static final long serialVersionUID = 1L;



  /**
   * Validity string for a definition that points at a separate JDBC definition through its JDBC
   * field instead of carrying driver details itself. Entries are Name=default pairs split on
   * commas, so a default can never contain a comma, and *must* marks a field that the lookup
   * refuses to default.
   */
  public final static String VALIDITY_SQL_JDBC_REF =
      "Name=*must*,"
          +"JDBC=*must*,"
          +"TablePrefix=p,"
          +"MultiClientTablePrefix=m,"
          +"ColumnPrefix=p,"
          +"SystemPrefix=sys,"
          +"MultiClientSystemPrefix=mcl,"
          +"FullFeatured=1,"
          +"UseCache=1,"
          + "AutoFillDatastore=,"
          + "DocumentActions=,"
          +"ExternalDatastoreName=,"
          + "SupportHistory=1,"
          + "SupportArchive=1,"
          + "MultiClient=1,"
          +"InitClient=1";


  /**
   * Used for every type not matched by the factory's explicit checks when the document has no JDBC
   * field; Driver, URL and DBMS are all required here.
   */
  public final static String VALIDITY_SQL_JDBC =
      "Name=*must*,"
      +"Driver=*must*,"
      +"URL=*must*,"
      +"User=,"
      +"Password=,"
      +"SystemPrefix=sys,"
      +"MultiClientSystemPrefix=mcl,"
      +"DBMS=*must*,"
      + "TablePrefix=p,"
      + "MultiClientTablePrefix=m,"
      + "ColumnPrefix=p,"
      + "FullFeatured=1,"
      + "UseCache=1,"
      + "AutoFillDatastore=,"
      + "DocumentActions=,"
      +"ExternalDatastoreName=,"
      + "SupportHistory=1,"
      + "SupportArchive=1,"
      + "MultiClient=1,"
      +"InitClient=1";


  /**
   * Class is required, but getClassname only asks for it when the document has no Classname field.
   */
  public final static String VALIDITY_GENERIC =
      "Name=*must*,"
      +"Class=*must*,"
      +"DocumentActions=,"
      +"SupportHistory=0,"
      +"SupportArchive=0,"
      +"SupportCheckStructure=0,"
      +"MultiClient=0,"
      +"InitClient=0";


  /**
   * HeaderLine, Encoded, EncodedHeaderLine and StringForced are required, so for CSV configs the
   * false fallback in their boolean getters is never reached; a missing flag throws instead.
   */
  public final static String VALIDITY_CSV =
      "Name=*must*,"
      +"Path=*must*,"
      +"ItemSeparator=,"
      +"StringDelimiter=,"
      +"HeaderLine=*must*,"
      +"Encoded=*must*,"
      +"EncodedHeaderLine=*must*,"
      +"StringForced=*must*,"
      +"UseCache=1," // cache data
      +"DocumentActions=,"
      +"CreateMostLikely=1,"
      +"SupportHistory=0,"
      +"SupportArchive=0,"
      +"SupportCheckStructure=0,"
      +"MultiClient=0,"
      +"InitClient=0";


  public final static String VALIDITY_FIXEDLENGTH =
      "Name=*must*,"
      +"Path=*must*,"
      +"FilenameSuffix=,"
      +"Header=,"
      +"Tail=,"
      +"Mask=,"
      +"Intermediate=,"
      +"UseLines=1,"
      +"DocumentActions=,"
      +"SupportHistory=0,"
      +"SupportArchive=0,"
      +"SupportCheckStructure=0,"
      +"MultiClient=0,"
      +"InitClient=0";


  /**
   * Has no SupportArchive entry, so getSupportArchive for a memory store without that field falls
   * through to the false fallback in toBoolean.
   */
  public final static String VALIDITY_MEMORY =
      "Name=*must*,"
      +"SupportHistory=0,"
      +"SupportCheckStructure=0,"
      +"MultiClient=0,"
      +"InitClient=0";


  /**
   * TemplateDirectory, LdapConfigPath and MappingProcessorConfigPath are required, so their
   * getters throw for an LDAP definition lacking them.
   */
  public final static String VALIDITY_LDAP =
      "Name=*must*,"
      +"TemplateDirectory=*must*,"
      +"Type=*must*," // only 'LDAP' is supported
      +"LdapConfigPath=*must*,"
      +"MappingProcessorConfigPath=*must*,"
      +"UseCache=0," // no caching by default
      +"DocumentActions=,"
      +"SupportHistory=0,"
      +"SupportArchive=0,"
      +"SupportCheckStructure=0,"
      +"MultiClient=0,"
      +"InitClient=0";






  /**
   * Read live by every getter and written by setSchema, so later changes to this document show up
   * in later calls.
   */
  private Document document;

  /**
   * Defaults parsed once from the validity string; nothing changes this map after the constructor.
   */
  private Map<String, String> properties = new HashMap<>();


  /**
   * Required fields are not checked here; a missing one only fails when its getter is first
   * called. A ClassNotFoundException from resolving Type is passed to the caller.
   */
  public static DocumentBasedDatastoreConfig create( Document datastore ) throws ClassNotFoundException {

    // Choose the validity definition by datastore type:

    DatastoreType type = DatastoreType.forName( datastore.stringValue( "Type" ) );

    if( type==DatastoreType.CSV ) {
      return new DocumentBasedDatastoreConfig( datastore, VALIDITY_CSV );
    }
    else if( type==DatastoreType.FIXEDLENGTH ) {
      return new DocumentBasedDatastoreConfig( datastore, VALIDITY_FIXEDLENGTH );
    }
    else if( type==DatastoreType.GENERIC ) {
      return new DocumentBasedDatastoreConfig( datastore, VALIDITY_GENERIC );
    }
    else if( type==DatastoreType.LDAP ) {
      return new DocumentBasedDatastoreConfig( datastore, VALIDITY_LDAP );
    }
    else if( type==DatastoreType.MEMORY ) {
      return new DocumentBasedDatastoreConfig( datastore, VALIDITY_MEMORY );
    }
    else if( datastore.hasValue( "JDBC" ) ) {
      // Reference to a JDBC datastore definition

      return new DocumentBasedDatastoreConfig( datastore, VALIDITY_SQL_JDBC_REF );
    }
    else {
      // Fallback for SQL-style and any other unlisted types: a definition without a JDBC reference
      // must carry the full connection fields.
      return new DocumentBasedDatastoreConfig( datastore, VALIDITY_SQL_JDBC );
    }
  }




  /**
   * Create a new {@link DocumentBasedDatastoreConfig}.
   * @param d The data store document.
   * @param validityDefinition A String containing expected field names. Some or all may be marked with
   * '=*must*', indicating that the field must be present. For a special case, see {@link #get(String)}.
   */
  public DocumentBasedDatastoreConfig(Document d, String validityDefinition) {

    this.document = d;


    // Store the validity defaults in properties:


    StringTokenizer st = new StringTokenizer(validityDefinition, ",");

    // Example: the token "UseCache=1" stores UseCache -> "1", and "Name=*must*" stores Name ->
    // "*must*". A name listed twice keeps its last value.
    while( st.hasMoreTokens() ) {
      String token = st.nextToken();

      // A token without '=' means the definition itself is malformed, so construction fails at
      // once.
      if( token.indexOf("=") == -1 ) {
        throw new RuntimeException("Fatal error: Missing '=' in '" + token + "' of '" + validityDefinition + "'");
      }

      // Splits at the first '=', so a default may itself contain further '=' characters.
      String name = token.substring(0, token.indexOf("="));
      String value = token.substring(token.indexOf("=")+1);

      properties.put(name, value);
    }

  }



  public Document getDocument() {
    return document;
  }



  @Override
  public String getName() {
    // Every validity string marks Name as required, so this throws when the document has no Name.
    return get( "Name" );
  }



  /**
   * @see com.cyteto.v20.datastore.DatastoreConfiguration#getType()
   */
  @Override
  public DatastoreType getType() {
    try {
      // Bypasses the validity defaults; the checked lookup failure is rethrown unchecked so
      // callers need not catch it.
      return DatastoreType.forName( document.stringValue( "Type" ) );
    }
    catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    }
  }



  /**
   * No validity string lists TemplateDatastore, so this is null unless the document sets it.
   */
  public String getTemplateDatastore() {
    return get( "TemplateDatastore" );
  }



  /**
   * @see DatastoreConfiguration#getTemplateDirectory()
   */
  @Override
  public String getTemplateDirectory() {
    return get( "TemplateDirectory" );
  }




  /**
   * @see DatastoreConfiguration#getLdapConfigPath()
   */
  @Override
  public String getLdapConfigPath () {
    return get( "LdapConfigPath" );
  }




  /**
   * @see DatastoreConfiguration#getMappingProcessorConfigPath()
   */
  @Override
  public String getMappingProcessorConfigPath () {
    return get( "MappingProcessorConfigPath" );
  }




  /**
   * @see DatastoreConfiguration#getReplacements()
   */
  @Override
  public ValueList getReplacements() {
    // Read straight from the document, with no default.
    return document.collectionValue( "Replacements" );
  }




  @Override
  public String getJDBC() {
    return get("JDBC");
  }



  /**
   * @see DatastoreConfiguration#getMappingEnabled()
   */
  @Override
  public boolean getMappingEnabled() {
    // MappingEnabled appears in no validity string, so an absent field gives false.
    return toBoolean(get("MappingEnabled"), false );
  }



  /**
   * @see DatastoreConfiguration#getPath()
   */
  @Override
  public String getPath() {
    return get("Path");
  }



  @Override
  public String getStringDelimiter() {
    return get("StringDelimiter");
  }



  @Override
  public String getItemSeparator() {
    return get("ItemSeparator");
  }



  /**
   * @see DatastoreConfiguration#getHeaderLine()
   */
  @Override
  public boolean getHeaderLine() {
    return toBoolean(get("HeaderLine"), false);
  }



  /**
   * @see DatastoreConfiguration#getEncoded()
   */
  @Override
  public boolean getEncoded() {
    return toBoolean(get("Encoded"), false);
  }



  /**
   * @see DatastoreConfiguration#getStringForced()
   */
  @Override
  public boolean getStringForced() {
    return toBoolean(get("StringForced"), false);
  }



  @Override
  public boolean getEncodedHeaderLine() {
    return toBoolean(get("EncodedHeaderLine"), false);
  }



  @Override
  public boolean getCreateMostLikely() {
    return toBoolean(get("CreateMostLikely"), false);
  }



  @Override
  public String getClassname() {
    // Classname takes precedence; only when it is absent is Class asked for, which throws for a
    // generic config where Class is required.
    String classname = get("Classname");
    if (classname == null) {
      classname = get("Class");
    }
    return classname;
  }



  @Override
  public String getDocumentActions() {
    return get( "DocumentActions" );
  }



  @Override
  public String getServer() {
    return get("Server");
  }



  @Override
  public String getPort() {
    return get("Port");
  }



  @Override
  public String getTemplate() {
    return get("Template");
  }



  @Override
  public boolean getUseCache() {
    return toBoolean(get("UseCache"), false);
  }


  @Override
  public String getTablePrefix() {
    return get("TablePrefix");
  }


  @Override
  public String getTablePrefix2() {
    return get("TablePrefix2");
  }


  @Override
  public String getMultiClientTablePrefix() {
    return get("MultiClientTablePrefix");
  }



  @Override
  public String getColumnPrefix() {
    return get("ColumnPrefix");
  }



  @Override
  public String getSystemPrefix() {
    return get("SystemPrefix");
  }



  @Override
  public String getMultiClientSystemPrefix() {
    return get("MultiClientSystemPrefix");
  }



  @Override
  public boolean getFullFeatured() {
    // Falls back to true for types whose validity string lacks FullFeatured, such as CSV; SQL
    // types default to "1".
    return toBoolean(get("FullFeatured"), true);
  }



  @Override
  public String getAutoFillDatastore() {
    return get("AutoFillDatastore");
  }



  @Override
  public String getFilenameSuffix() {
    return get("FilenameSuffix");
  }



  @Override
  public String getHeader() {
    return get("Header");
  }



  @Override
  public String getTail() {
    return get("Tail");
  }



  @Override
  public String getMask() {
    return get("Mask");
  }



  @Override
  public String getIntermediate() {
    return get("Intermediate");
  }



  @Override
  public boolean getUseLines() {
    return toBoolean(get("UseLines"), false);
  }



  @Override
  public String getDriver() {
    return get("Driver");
  }



  @Override
  public String getURL() {
    return get("URL");
  }



  @Override
  public String getUser() {
    return get("User");
  }



  @Override
  public String getPassword() {
    return get("Password");
  }



  @Override
  public SqlDialect getDBMS() {
    try {
      // A full JDBC definition without DBMS throws from get before the dialect lookup; a failed
      // lookup is rethrown unchecked.
      return SqlDialect.forName( get("DBMS") );
    }
    catch( ClassNotFoundException ex ) {
      throw new RuntimeException( ex );
    }
  }



  @Override
  public Boolean getTableNamesLowerCase() {
    // Three-state: null when neither the document nor any validity string has the field, which no
    // validity string does.
    return toOptionalBoolean(get("TableNamesLowerCase"));
  }



  @Override
  public String getExternalDatastoreName() {
    return get("ExternalDatastoreName");
  }



  @Override
  public boolean getSupportCompoundDocuments() {
    return toBoolean(get("SupportCompoundDocuments"), true);
  }



  /**
   * Resolution order: the document value always wins; otherwise the validity default is used; a
   * name unknown to both gives null. Example: a CSV document without UseCache yields "1" from the
   * defaults, so getUseCache returns true.
   */
  private String get( String name ) {

    String result;

    if (document.hasValue(name)) {

      // 1. Found in the data store document

      result = document.stringValue(name);
    }
    else {

      // 2.1 Extract from the validity definition

      String v = properties.get( name );

      // The field is not named in this type's validity string at all, so callers receive null and
      // apply their own fallback.
      if( v==null ) {

        // 2.2 No default value

        result = v;
      }
      else {

        // 2.3 Field missing?

        if( v.trim().toLowerCase().equals( "*must*" ) ) {
          // The required marker is matched after trimming and ignoring case; the message includes
          // the document's string form to identify the definition.
          throw new RuntimeException( "Field '" + name + "' missing in datastore definition " + document );
        }
        else {

          // Use default value

          result = v;
        }
      }
    }

    return result;
  }



  /**
   * whenNull only applies when the field is absent from both sources; any present string is
   * converted by Value.toBoolean.
   */
  private boolean toBoolean( String input, boolean whenNull ) {
    if( input==null ) {
      return whenNull;
    }
    return Value.toBoolean( input );
  }



  private Boolean toOptionalBoolean( String input ) {
    if( input==null ) {
      return null;
    }
    // Keeps null distinct from false so callers can tell an unset option from a disabled one.
    return new Boolean( Value.toBoolean( input ) );
  }



  public TemplateFactory getTemplateContainer() {
    return null;
  }



  /**
   * @see DatastoreConfiguration#getSupportHistory()
   */
  @Override
  public boolean getSupportHistory() {
    return toBoolean(get("SupportHistory"), false);
  }



  /**
   * @see DatastoreConfiguration#getSupportArchive()
   */
  @Override
  public boolean getSupportArchive() {
    return toBoolean(get("SupportArchive"), false);
  }



  /**
   * @see DatastoreConfiguration#getSupportCheckStructure()
   */
  @Override
  public boolean getSupportCheckStructure() {
    return toBoolean(get("SupportCheckStructure"), false);
  }



  @Override
  public boolean getMultiClientDatastore() {
    // Every validity string lists MultiClient, so for configs built by create the validity default
    // decides and this true fallback is only reached through the public constructor with another
    // string.
    return toBoolean( get( "MultiClient" ), true );
  }



  @Override
  public boolean getInitClient() {
    return toBoolean( get( "InitClient" ), true );
  }



  @Override
  public int getInitOrder() {
    // Reads the document directly; 0 when the field is absent.
    if( document.has( "InitOrder" ) ) {
      return document.intValue( "InitOrder" );
    }
    else {
      return 0;
    }
  }



  /**
   * @see DatastoreConfiguration#getXrefPrefix()
   */
  @Override
  public String getXrefPrefix() {
    if( document.has( "XrefPrefix" ) ) {
      return document.stringValue( "XrefPrefix" );
    }
    // Default prefix when the document does not set one.
    return "x";
  }



  @Override
  public String getSchema() {
    if( document.has( "Schema" ) ) {
      return document.stringValue( "Schema" );
    }
    return null;
  }



  @Override
  public void setSchema( String schema ) {
    // Updates the field if present, otherwise adds it to the wrapped document, so a later
    // getSchema returns the new value.
    if( document.has( "Schema" ) ) {
      document.set( "Schema", schema );
    }
    else {
      document.addValue( "Schema", schema );
    }
  }



  /**
   * @see DatastoreConfiguration#getUnicode()
   */
  @Override
  public boolean getUnicode() {
    if( document.has( "Unicode" ) ) {
      return document.booleanValue( "Unicode" );
    }
    return false;
  }



  /**
   * @see DatastoreConfiguration#getCreateDescriptiveIndexes()
   */
  @Override
  public boolean getCreateDescriptiveIndexes() {
    if( document.has( "CreateDescriptiveIndexes" ) ) {
      return document.booleanValue( "CreateDescriptiveIndexes" );
    }
    // Without an explicit setting, only the datastore named Default gets descriptive indexes;
    // getName may throw here if Name is missing.
    if( getName().equals( "Default" ) ) {
      return true;
    }
    return false;
  }



  /**
   * @see DatastoreConfiguration#getMysqlEngine()
   */
  @Override
  public String getMysqlEngine() {
    if( document.has( "MysqlEngine" ) ) {
      return document.stringValue( "MysqlEngine" );
    }
    return null;
  }

  
  
  /**
   * @see DatastoreConfiguration#getTemplateFactoryName()
   */
  @Override
  public String getTemplateFactoryName() {
      if( document.has( "TemplateFactoryName" ) ) {
          return document.stringValue( "TemplateFactoryName" );
        }
        return null;
  }

}
