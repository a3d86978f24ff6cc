/*
 * Describes the stored configuration of a condition as an Entity. It has one property per
 * condition kind: compound members, a negated condition, field comparison, ACL key and rights,
 * named query, query text, JDBC connection with SQL, file existence, feature name and special
 * class. Each of these properties has a getter, a setter, a boolean getNull_ accessor, a
 * no-argument setNull_ method and a DEFAULT_ constant. Beyond those, it holds sets of mandatory
 * and present field names, if and unless sub-configurations, and flags for negation, activity,
 * unchecked-as-empty and multi-client use.
 */
package com.cyteto.v20.condition;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Set;

public interface ConditionConfig
	extends Entity{


	/**
	 * Most defaults are null; the exceptions are CompoundAnd, the field comparator and the
	 * primitive boolean flags.
	 */
	public static final String DEFAULT_Name = null;
	public static final ConditionType.Type DEFAULT_Type = null;
	public static final String DEFAULT_Description = null;
	/**
	 * CompoundAnd is held as a String rather than a boolean, and its default is the text "1".
	 */
	public static final String DEFAULT_CompoundAnd = "1";
	public static final java.util.Collection<ConditionConfig> DEFAULT_CompoundConditions = null;
	public static final ConditionConfig DEFAULT_NegatedCondition = null;
	public static final String DEFAULT_FieldName = null;
	/**
	 * Apart from CompoundAnd, this is the only non-null object default: field comparisons start as
	 * Equal.
	 */
	public static final com.cyteto.v20.common.Comparator.Type DEFAULT_FieldComparator = com.cyteto.v20.common.Comparator.Type.Equal;
	public static final String DEFAULT_FieldValue = null;
	/**
	 * Boolean defaults are primitive false, since these constants cannot hold null.
	 */
	public static final boolean DEFAULT_FieldCaseSensitive = false;
	public static final boolean DEFAULT_ValueIsFieldName = false;
	public static final boolean DEFAULT_ItemType = false;
	public static final String DEFAULT_AclKey = null;
	public static final String DEFAULT_RightsAtLeast = null;
	public static final boolean DEFAULT_CreateAclKey = false;
	public static final String DEFAULT_NamedQuery = null;
	public static final String DEFAULT_Idql = null;
	public static final com.cyteto.v20.datastore.JDBC DEFAULT_JdbcConnection = null;
	public static final String DEFAULT_SqlQuery = null;
	public static final String DEFAULT_FileExistsDirectory = null;
	public static final String DEFAULT_FileExistsName = null;
	public static final String DEFAULT_FeatureName = null;
	public static final String DEFAULT_SpecialConditionClass = null;

	String getName();

	void setName( String Name );
	
	/**
	 * The getNull_ and setNull_ pair for Name shows the pattern that each property through
	 * SpecialConditionClass repeats after its getter and setter.
	 */
	boolean getNull_Name();

	void setNull_Name();
	ConditionType.Type getType();

	void setType( ConditionType.Type Type );
	
	boolean getNull_Type();

	void setNull_Type();
	String getDescription();

	void setDescription( String Description );
	
	boolean getNull_Description();

	void setNull_Description();
	String getCompoundAnd();

	void setCompoundAnd( String CompoundAnd );
	
	boolean getNull_CompoundAnd();

	void setNull_CompoundAnd();
	/**
	 * Compound members are nested ConditionConfig objects, so one configuration can contain others
	 * to any depth.
	 */
	java.util.Collection<ConditionConfig> getCompoundConditions();

	void setCompoundConditions( java.util.Collection<ConditionConfig> CompoundConditions );
	
	boolean getNull_CompoundConditions();

	void setNull_CompoundConditions();
	/**
	 * Unlike the plain value getters, this getter and getJdbcConnection declare
	 * DataNotFoundException; they return another ConditionConfig and a JDBC object rather than a
	 * stored value.
	 */
	ConditionConfig getNegatedCondition()
		throws DataNotFoundException ;

	void setNegatedCondition( ConditionConfig NegatedCondition );
	
	boolean getNull_NegatedCondition();

	void setNull_NegatedCondition();

	String getFieldName();

	void setFieldName( String FieldName );
	
	boolean getNull_FieldName();

	void setNull_FieldName();
	com.cyteto.v20.common.Comparator.Type getFieldComparator();

	void setFieldComparator( com.cyteto.v20.common.Comparator.Type FieldComparator );
	
	boolean getNull_FieldComparator();

	void setNull_FieldComparator();
	String getFieldValue();

	void setFieldValue( String FieldValue );
	
	boolean getNull_FieldValue();

	void setNull_FieldValue();
	/**
	 * The getter returns a primitive boolean and so cannot return null. Any unset state of this
	 * property can surface only through getNull_FieldCaseSensitive. The same holds for the other
	 * boolean properties.
	 */
	boolean getFieldCaseSensitive();

	void setFieldCaseSensitive( boolean FieldCaseSensitive );
	
	boolean getNull_FieldCaseSensitive();

	void setNull_FieldCaseSensitive();
	boolean getValueIsFieldName();

	void setValueIsFieldName( boolean ValueIsFieldName );
	
	boolean getNull_ValueIsFieldName();

	void setNull_ValueIsFieldName();
	boolean getItemType();

	void setItemType( boolean ItemType );
	
	boolean getNull_ItemType();

	void setNull_ItemType();
	String getAclKey();

	void setAclKey( String AclKey );
	
	boolean getNull_AclKey();

	void setNull_AclKey();
	String getRightsAtLeast();

	void setRightsAtLeast( String RightsAtLeast );
	
	boolean getNull_RightsAtLeast();

	void setNull_RightsAtLeast();
	boolean getCreateAclKey();

	void setCreateAclKey( boolean CreateAclKey );
	
	boolean getNull_CreateAclKey();

	void setNull_CreateAclKey();
	String getNamedQuery();

	void setNamedQuery( String NamedQuery );
	
	boolean getNull_NamedQuery();

	void setNull_NamedQuery();
	String getIdql();

	void setIdql( String Idql );
	
	boolean getNull_Idql();

	void setNull_Idql();
	com.cyteto.v20.datastore.JDBC getJdbcConnection()
		throws DataNotFoundException ;

	void setJdbcConnection( com.cyteto.v20.datastore.JDBC JdbcConnection );
	
	boolean getNull_JdbcConnection();

	void setNull_JdbcConnection();
	String getSqlQuery();

	void setSqlQuery( String SqlQuery );
	
	boolean getNull_SqlQuery();

	void setNull_SqlQuery();
	String getFileExistsDirectory();

	void setFileExistsDirectory( String FileExistsDirectory );
	
	boolean getNull_FileExistsDirectory();

	void setNull_FileExistsDirectory();
	String getFileExistsName();

	void setFileExistsName( String FileExistsName );
	
	boolean getNull_FileExistsName();

	void setNull_FileExistsName();
	String getFeatureName();

	void setFeatureName( String FeatureName );
	
	boolean getNull_FeatureName();

	void setNull_FeatureName();
	String getSpecialConditionClass();

	void setSpecialConditionClass( String SpecialConditionClass );
	
	boolean getNull_SpecialConditionClass();

	void setNull_SpecialConditionClass();
	

	/**
	 * The mandatory and has-field sets are plain Set<String> properties, with no DEFAULT_ constant
	 * and no null accessors.
	 */
	Set<String> getMandatoryFields();

	void setMandatoryFields( Set<String> mandatoryFields );
	
	Set<String> getHasFields();

	void setHasFields( Set<String> hasFields );
	
	/**
	 * These mirror Condition.setIfConditions and setUnlessConditions, but take a Collection of
	 * configurations instead of a List of built conditions.
	 */
	public Collection<ConditionConfig> getIfConditions();

	public void setIfConditions( Collection<ConditionConfig> ifConditions );

	
	public Collection<ConditionConfig> getUnlessConditions();

	public void setUnlessConditions( Collection<ConditionConfig> unlessConditions );

	
	/**
	 * Negation is available both as this flag and through the NegatedCondition property.
	 */
	public boolean getNegate();

	public void setNegate( boolean negate );


	public boolean getActive();
	public void setActive( boolean active );

	
	public boolean getUncheckedIsEmpty();
	
	public void setUncheckedIsEmpty( boolean uncheckedIsEmpty );
	
	
	/**
	 * Matches Condition.getMultiClient; here too the setter's parameter is named
	 * defaultMultiClient.
	 */
	public boolean getMultiClient();
	
	public void setMultiClient( boolean defaultMultiClient );


}
