/*
 * Exposes a condition configuration entity as typed properties backed by the named-data store in
 * the inherited data field. Every property maps to one string key, from ConditionConfigFields or
 * written as a literal, with a getter and a setter. Those with a constant key also get a null test
 * and a null setter, all delegating straight to the store. Enum properties are stored by constant
 * name and parsed back with valueOf, and field-name sets are stored as one string and split on
 * whitespace when read. The id is the Name field, and the four constructors differ only in where
 * the backing data comes from.
 */
package com.cyteto.v20.condition.impl;

import static com.cyteto.v20.condition.impl.ConditionConfigFields.*;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionConfigRealmType;
import com.cyteto.v20.condition.ConditionType;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.util.StringList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class ConditionConfigImpl extends AbstractEntityImpl
                                 implements ConditionConfig {

  /**
   * Uses the caller's data as is and passes "Name" to the base class, the same key that getId
   * reads through getName.
   */
  public ConditionConfigImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, ConditionConfigRealmType.CONDITION_CONFIG, data, "Name" );
  }


  /**
   * Adapts a document into named data; the realm must be an AbstractEntityRealm or the cast throws
   * ClassCastException.
   */
  public ConditionConfigImpl( EntityRealm realm, Document document ) {
    super( realm, ConditionConfigRealmType.CONDITION_CONFIG, 
           new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ),
           "Name" );
  }


  /**
   * Builds on a fresh SimpleNamedDataSupport, for a config assembled entirely through the setters.
   */
  public ConditionConfigImpl( EntityRealm realm ) {
    super( realm, ConditionConfigRealmType.CONDITION_CONFIG, 
           new SimpleNamedDataSupport(),
           "Name" );
  }
  
  
  /**
   * Reuses the data object returned by the other entity's getData instead of building new data
   * from it.
   */
  public ConditionConfigImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, ConditionConfigRealmType.CONDITION_CONFIG,
           entity.getData(),
           "Name" );
  }


  @Override
  public String getName()
  {
    // This key also backs getId and setId, so renaming the config changes its id.
    return data.stringValue( FIELD_NAME );
  }


  @Override
  public void setName( String value )
  {
    data.setValue( FIELD_NAME, value );
  }


  @Override
  public boolean getNull_Name()
  {
    // Each null test and null setter passes its key straight to the store, so what counts as null,
    // missing or present is decided there.
    return data.getNull( FIELD_NAME );
  }


  @Override
  public void setNull_Name()
  {
    data.setNull( FIELD_NAME );
  }


  @Override
  public ConditionType.Type getType()
  {
    // Only a null string yields null. A stored name that matches no ConditionType.Type constant,
    // for example "Foo", makes valueOf throw IllegalArgumentException, so bad data surfaces on
    // read, not on load.
    String typeName = data.stringValue( FIELD_TYPE );
    if ( typeName != null ) {
      return ConditionType.Type.valueOf( typeName );
    } else {
      return null;
    }
  }


  @Override
  public void setType( ConditionType.Type value )
  {
    // Stores the constant's name so getType can parse it back; a null argument is passed to
    // setValue as null rather than through setNull.
    data.setValue( FIELD_TYPE, value == null ? null : value.name() );
  }


  @Override
  public boolean getNull_Type()
  {
    return data.getNull( FIELD_TYPE );
  }


  @Override
  public void setNull_Type()
  {
    data.setNull( FIELD_TYPE );
  }


  @Override
  public String getDescription()
  {
    return data.stringValue( FIELD_DESCRIPTION );
  }


  @Override
  public void setDescription( String value )
  {
    data.setValue( FIELD_DESCRIPTION, value );
  }


  @Override
  public boolean getNull_Description()
  {
    return data.getNull( FIELD_DESCRIPTION );
  }


  @Override
  public void setNull_Description()
  {
    data.setNull( FIELD_DESCRIPTION );
  }


  @Override
  public String getCompoundAnd()
  {
    return data.stringValue( FIELD_COMPOUND_AND );
  }


  @Override
  public void setCompoundAnd( String value )
  {
    data.setValue( FIELD_COMPOUND_AND, value );
  }


  @Override
  public boolean getNull_CompoundAnd()
  {
    return data.getNull( FIELD_COMPOUND_AND );
  }


  @Override
  public void setNull_CompoundAnd()
  {
    data.setNull( FIELD_COMPOUND_AND );
  }


  @Override
  public Collection getCompoundConditions()
  {
    // Returned as a raw Collection, so the element type is whatever the store holds under this
    // key.
    return data.collectionValue( FIELD_COMPOUND_CONDITIONS );
  }


  @Override
  public void setCompoundConditions( Collection value )
  {
    data.setValue( FIELD_COMPOUND_CONDITIONS, value );
  }


  @Override
  public boolean getNull_CompoundConditions()
  {
    return data.getNull( FIELD_COMPOUND_CONDITIONS );
  }


  @Override
  public void setNull_CompoundConditions()
  {
    data.setNull( FIELD_COMPOUND_CONDITIONS );
  }


  @Override
  public ConditionConfig getNegatedCondition()
              throws DataNotFoundException
  {
    // The stored reference is resolved as an entity and cast; an entity that is not a
    // ConditionConfig throws ClassCastException, and DataNotFoundException comes from entityValue.
    return (ConditionConfig)data.entityValue( FIELD_NEGATED_CONDITION );
  }


  @Override
  public void setNegatedCondition( ConditionConfig value )
  {
    data.setValue( FIELD_NEGATED_CONDITION, value );
  }


  @Override
  public boolean getNull_NegatedCondition()
  {
    return data.getNull( FIELD_NEGATED_CONDITION );
  }


  @Override
  public void setNull_NegatedCondition()
  {
    data.setNull( FIELD_NEGATED_CONDITION );
  }


  @Override
  public String getFieldName()
  {
    return data.stringValue( FIELD_FIELD_NAME );
  }


  @Override
  public void setFieldName( String value )
  {
    data.setValue( FIELD_FIELD_NAME, value );
  }


  @Override
  public boolean getNull_FieldName()
  {
    return data.getNull( FIELD_FIELD_NAME );
  }


  @Override
  public void setNull_FieldName()
  {
    data.setNull( FIELD_FIELD_NAME );
  }


  @Override
  public Comparator.Type getFieldComparator()
  {
    String comparatorName = data.stringValue( FIELD_FIELD_COMPARATOR );
    // Same parsing rule as getType: null stays null, and an unknown name throws
    // IllegalArgumentException.
    return comparatorName == null ? null : Comparator.Type.valueOf( comparatorName );
  }


  @Override
  public void setFieldComparator( Comparator.Type value )
  {
    // Written by name, mirroring setType, so getFieldComparator can parse it with valueOf.
    data.setValue( FIELD_FIELD_COMPARATOR, value == null ? null : value.name() );
  }


  @Override
  public boolean getNull_FieldComparator()
  {
    return data.getNull( FIELD_FIELD_COMPARATOR );
  }


  @Override
  public void setNull_FieldComparator()
  {
    data.setNull( FIELD_FIELD_COMPARATOR );
  }


  @Override
  public String getFieldValue()
  {
    return data.stringValue( FIELD_FIELD_VALUE );
  }


  @Override
  public void setFieldValue( String value )
  {
    data.setValue( FIELD_FIELD_VALUE, value );
  }


  @Override
  public boolean getNull_FieldValue()
  {
    return data.getNull( FIELD_FIELD_VALUE );
  }


  @Override
  public void setNull_FieldValue()
  {
    data.setNull( FIELD_FIELD_VALUE );
  }


  @Override
  public boolean getFieldCaseSensitive()
  {
    return data.booleanValue( FIELD_FIELD_CASE_SENSITIVE );
  }


  @Override
  public void setFieldCaseSensitive( boolean value )
  {
    data.setValue( FIELD_FIELD_CASE_SENSITIVE, value );
  }


  @Override
  public boolean getNull_FieldCaseSensitive()
  {
    return data.getNull( FIELD_FIELD_CASE_SENSITIVE );
  }


  @Override
  public void setNull_FieldCaseSensitive()
  {
    data.setNull( FIELD_FIELD_CASE_SENSITIVE );
  }

  @Override
  public boolean getValueIsFieldName()
  {
    // Guarded by has, so a missing ValueIsFieldName reads as false without calling booleanValue;
    // the other boolean getters call booleanValue directly and get whatever it returns for a
    // missing key.
    if ( data.has( FIELD_VALUE_IS_FIELD_NAME ) )
    {
      return data.booleanValue( FIELD_VALUE_IS_FIELD_NAME );
    } else
      return false;
  }


  @Override
  public void setValueIsFieldName( boolean value )
  {
    data.setValue( FIELD_VALUE_IS_FIELD_NAME, value );
  }


  @Override
  public boolean getNull_ValueIsFieldName()
  {
    return data.getNull( FIELD_VALUE_IS_FIELD_NAME );
  }


  @Override
  public void setNull_ValueIsFieldName()
  {
    data.setNull( FIELD_VALUE_IS_FIELD_NAME );
  }


  @Override
  public boolean getItemType()
  {
    return data.booleanValue( FIELD_ITEM_TYPE );
  }


  @Override
  public void setItemType( boolean value )
  {
    data.setValue( FIELD_ITEM_TYPE, value );
  }


  @Override
  public boolean getNull_ItemType()
  {
    return data.getNull( FIELD_ITEM_TYPE );
  }


  @Override
  public void setNull_ItemType()
  {
    data.setNull( FIELD_ITEM_TYPE );
  }


  @Override
  public String getAclKey()
  {
    return data.stringValue( FIELD_ACL_KEY );
  }


  @Override
  public void setAclKey( String value )
  {
    data.setValue( FIELD_ACL_KEY, value );
  }


  @Override
  public boolean getNull_AclKey()
  {
    return data.getNull( FIELD_ACL_KEY );
  }


  @Override
  public void setNull_AclKey()
  {
    data.setNull( FIELD_ACL_KEY );
  }


  @Override
  public String getRightsAtLeast()
  {
    return data.stringValue( FIELD_RIGHTS_AT_LEAST );
  }


  @Override
  public void setRightsAtLeast( String value )
  {
    data.setValue( FIELD_RIGHTS_AT_LEAST, value );
  }


  @Override
  public boolean getNull_RightsAtLeast()
  {
    return data.getNull( FIELD_RIGHTS_AT_LEAST );
  }


  @Override
  public void setNull_RightsAtLeast()
  {
    data.setNull( FIELD_RIGHTS_AT_LEAST );
  }


  @Override
  public boolean getCreateAclKey()
  {
    return data.booleanValue( FIELD_CREATE_ACL_KEY );
  }


  @Override
  public void setCreateAclKey( boolean value )
  {
    data.setValue( FIELD_CREATE_ACL_KEY, value );
  }


  @Override
  public boolean getNull_CreateAclKey()
  {
    return data.getNull( FIELD_CREATE_ACL_KEY );
  }


  @Override
  public void setNull_CreateAclKey()
  {
    data.setNull( FIELD_CREATE_ACL_KEY );
  }


  @Override
  public String getNamedQuery()
  {
    return data.stringValue( FIELD_NAMED_QUERY );
  }


  @Override
  public void setNamedQuery( String value )
  {
    data.setValue( FIELD_NAMED_QUERY, value );
  }


  @Override
  public boolean getNull_NamedQuery()
  {
    return data.getNull( FIELD_NAMED_QUERY );
  }


  @Override
  public void setNull_NamedQuery()
  {
    data.setNull( FIELD_NAMED_QUERY );
  }


  @Override
  public String getIdql()
  {
    return data.stringValue( FIELD_IDQL );
  }


  @Override
  public void setIdql( String value )
  {
    data.setValue( FIELD_IDQL, value );
  }


  @Override
  public boolean getNull_Idql()
  {
    return data.getNull( FIELD_IDQL );
  }


  @Override
  public void setNull_Idql()
  {
    data.setNull( FIELD_IDQL );
  }


  @Override
  public JDBC getJdbcConnection()
              throws DataNotFoundException
  {
    // Resolved and cast like getNegatedCondition: the referenced entity must be a JDBC or the cast
    // fails.
    return (JDBC)data.entityValue( FIELD_JDBC_CONNECTION );
  }


  @Override
  public void setJdbcConnection( JDBC value )
  {
    data.setValue( FIELD_JDBC_CONNECTION, value );
  }


  @Override
  public boolean getNull_JdbcConnection()
  {
    return data.getNull( FIELD_JDBC_CONNECTION );
  }


  @Override
  public void setNull_JdbcConnection()
  {
    data.setNull( FIELD_JDBC_CONNECTION );
  }


  @Override
  public String getSqlQuery()
  {
    return data.stringValue( FIELD_SQL_QUERY );
  }


  @Override
  public void setSqlQuery( String value )
  {
    data.setValue( FIELD_SQL_QUERY, value );
  }


  @Override
  public boolean getNull_SqlQuery()
  {
    return data.getNull( FIELD_SQL_QUERY );
  }


  @Override
  public void setNull_SqlQuery()
  {
    data.setNull( FIELD_SQL_QUERY );
  }


  @Override
  public String getFileExistsDirectory()
  {
    return data.stringValue( FIELD_FILE_EXISTS_DIRECTORY );
  }


  @Override
  public void setFileExistsDirectory( String value )
  {
    data.setValue( FIELD_FILE_EXISTS_DIRECTORY, value );
  }


  @Override
  public boolean getNull_FileExistsDirectory()
  {
    return data.getNull( FIELD_FILE_EXISTS_DIRECTORY );
  }


  @Override
  public void setNull_FileExistsDirectory()
  {
    data.setNull( FIELD_FILE_EXISTS_DIRECTORY );
  }


  @Override
  public String getFileExistsName()
  {
    return data.stringValue( FIELD_FILE_EXISTS_NAME );
  }


  @Override
  public void setFileExistsName( String value )
  {
    data.setValue( FIELD_FILE_EXISTS_NAME, value );
  }


  @Override
  public boolean getNull_FileExistsName()
  {
    return data.getNull( FIELD_FILE_EXISTS_NAME );
  }


  @Override
  public void setNull_FileExistsName()
  {
    data.setNull( FIELD_FILE_EXISTS_NAME );
  }


  @Override
  public String getFeatureName()
  {
    return data.stringValue( FIELD_FEATURE_NAME );
  }


  @Override
  public void setFeatureName( String value )
  {
    data.setValue( FIELD_FEATURE_NAME, value );
  }


  @Override
  public boolean getNull_FeatureName()
  {
    return data.getNull( FIELD_FEATURE_NAME );
  }


  @Override
  public void setNull_FeatureName()
  {
    data.setNull( FIELD_FEATURE_NAME );
  }


  @Override
  public String getSpecialConditionClass()
  {
    return data.stringValue( FIELD_SPECIAL_CONDITION_CLASS );
  }


  @Override
  public void setSpecialConditionClass( String value )
  {
    data.setValue( FIELD_SPECIAL_CONDITION_CLASS, value );
  }


  @Override
  public boolean getNull_SpecialConditionClass()
  {
    return data.getNull( FIELD_SPECIAL_CONDITION_CLASS );
  }


  @Override
  public void setNull_SpecialConditionClass()
  {
    data.setNull( FIELD_SPECIAL_CONDITION_CLASS );
  }


  @Override
  public String getId()
  {
    // getId and setId go through the Name accessors, so id and name are one stored field and can
    // never differ.
    return getName();
  }


  @Override
  public void setId( String value )
  {
    setName( value );
  }


  
  @Override
  public Set<String> getMandatoryFields() {
    // A missing value gives an empty set, never null.
    Set<String> mandatoryFields = new HashSet<>();
    String string = data.stringValue( "MandatoryFields" );
    if ( string != null ) {
      // Splits on space, tab, newline and carriage return; runs of separators give no empty tokens
      // and duplicates collapse in the set. For example " a  b\ta " yields {a, b}.
      StringTokenizer stringTokenizer = new StringTokenizer( string, " \t\n\r" );
      while ( stringTokenizer.hasMoreTokens() ) {
        mandatoryFields.add( stringTokenizer.nextToken() );
      }
    }
    return mandatoryFields;
  }

  
  @Override
  public void setMandatoryFields( Set<String> mandatoryFields ) {
    // The StringList is built with a single-space argument, which the whitespace split in
    // getMandatoryFields can read back; entries follow the set's iteration order, which a HashSet
    // does not fix.
    StringList string = new StringList( " " );
    string.addAll( mandatoryFields );
    data.setValue( "MandatoryFields", string );
  }

  
  @Override
  public Set<String> getHasFields() {
    // Same whitespace parsing as getMandatoryFields, applied to the HasFields key; the local
    // variable keeps the mandatory-fields name.
    Set<String> mandatoryFields = new HashSet<>();
    String string = data.stringValue( "HasFields" );
    if ( string != null ) {
      StringTokenizer stringTokenizer = new StringTokenizer( string, " \t\n\r" );
      while ( stringTokenizer.hasMoreTokens() ) {
        mandatoryFields.add( stringTokenizer.nextToken() );
      }
    }
    return mandatoryFields;
  }

  
  @Override
  public void setHasFields( Set<String> hasFields ) {
    // Written the same way as setMandatoryFields, so getHasFields can split it back.
    StringList string = new StringList( " " );
    string.addAll( hasFields );
    data.setValue( "HasFields", string );
  }
  

  @Override
  public Collection<ConditionConfig> getIfConditions() {
    // Unchecked cast: elements are not checked here, so a wrong element type only fails when a
    // caller uses it as a ConditionConfig.
    return (Collection<ConditionConfig>) data.collectionValue( "IfConditions" );
  }


  @Override
  public void setIfConditions( Collection<ConditionConfig> value ) {
    data.setValue( "IfConditions", value );
  }


  @Override
  public Collection<ConditionConfig> getUnlessConditions() {
    // Same unchecked cast as getIfConditions, on the UnlessConditions key.
    return (Collection<ConditionConfig>) data.collectionValue( "UnlessConditions" );
  }


  @Override
  public void setUnlessConditions( Collection<ConditionConfig> value ) {
    data.setValue( "UnlessConditions", value );
  }


  @Override
  public boolean getNegate() {
    // A literal key with no null test or null setter, unlike the properties named in
    // ConditionConfigFields.
    return data.booleanValue( "Negate" );
  }


  @Override
  public void setNegate( boolean negate ) {
    data.setValue( "Negate", negate );
  }


  @Override
  public boolean getActive() {
    // StandardConditionProvider treats a config found for the requesting client with this flag
    // false as if no config existed.
    return data.booleanValue( "Active" );
  }


  @Override
  public void setActive( boolean active ) {
    data.setValue( "Active", active );
  }


  @Override
  public boolean getMultiClient() {
    // StandardConditionProvider reads this only for a config found in client "0" on behalf of
    // another client; if false, that config is discarded and the name resolves to null.
    return data.booleanValue( "MultiClient" );
  }


  @Override
  public void setMultiClient( boolean multiClient ) {
    data.setValue( "MultiClient", multiClient );
  }


  @Override
  public boolean getUncheckedIsEmpty() {
    // Read straight from booleanValue like Negate, Active and MultiClient, with no has guard as in
    // getValueIsFieldName.
    return data.booleanValue( "UncheckedIsEmpty" );
  }


  @Override
  public void setUncheckedIsEmpty( boolean uncheckedIsEmpty ) {
    data.setValue( "UncheckedIsEmpty", uncheckedIsEmpty );
  }
     
}
