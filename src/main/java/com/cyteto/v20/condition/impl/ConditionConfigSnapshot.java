/*
 * Holds a condition configuration entirely in memory, as one field per property, with no datastore
 * behind it. Most properties sit in a SnapshotValue wrapper. A property reads as null when its
 * field is null or its wrapper reports isNull, and the getter then returns a DEFAULT_ constant or
 * a fixed literal. The copy constructor fills every property from another ConditionConfig by
 * calling its getters and passing the results to the matching setters. The persistence, validity,
 * caption and view methods either do nothing or return null or false, so a snapshot can be read
 * and changed but its changes are never written anywhere.
 */
package com.cyteto.v20.condition.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionType;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import java.util.Collection;
import java.util.Set;

/**
 * The string, boolean, collection and entity-reference properties share the SnapshotValue wrapper.
 * The two enum-typed properties, type and fieldComparator, are stored bare, so their null check is
 * only a reference comparison.
 */
public class ConditionConfigSnapshot extends AbstractSnapshotEntity implements
		ConditionConfig {

	/**
	 * A null field means the property was never set or was cleared with its setNull_ method. A
	 * wrapper whose isNull is true is a separate state: the getter still reads it as null, but
	 * has() reports the property as present.
	 */
	private com.cyteto.v20.entity.base.SnapshotValue name;
	private ConditionType.Type type;
	private com.cyteto.v20.entity.base.SnapshotValue description;
	private com.cyteto.v20.entity.base.SnapshotValue compoundAnd;
	private com.cyteto.v20.entity.base.SnapshotValue compoundConditions;
	private com.cyteto.v20.entity.base.SnapshotValue negatedCondition;
	private com.cyteto.v20.entity.base.SnapshotValue fieldName;
	private Comparator.Type fieldComparator;
	private com.cyteto.v20.entity.base.SnapshotValue fieldValue;
	private com.cyteto.v20.entity.base.SnapshotValue fieldCaseSensitive;
	private com.cyteto.v20.entity.base.SnapshotValue valueIsFieldName;
	private com.cyteto.v20.entity.base.SnapshotValue itemType;
	private com.cyteto.v20.entity.base.SnapshotValue aclKey;
	private com.cyteto.v20.entity.base.SnapshotValue rightsAtLeast;
	private com.cyteto.v20.entity.base.SnapshotValue createAclKey;
	private com.cyteto.v20.entity.base.SnapshotValue namedQuery;
	private com.cyteto.v20.entity.base.SnapshotValue idql;
	private com.cyteto.v20.entity.base.SnapshotValue jdbcConnection;
	private com.cyteto.v20.entity.base.SnapshotValue sqlQuery;
	private com.cyteto.v20.entity.base.SnapshotValue fileExistsDirectory;
	private com.cyteto.v20.entity.base.SnapshotValue fileExistsName;
	private com.cyteto.v20.entity.base.SnapshotValue featureName;
	private com.cyteto.v20.entity.base.SnapshotValue specialConditionClass;


	/**
	 * Leaves every wrapped field null, so each getter returns its fallback until a setter is
	 * called. The plain boolean fields start from their in-line values: negate is false, and
	 * active, uncheckedIsEmpty and multiClient are true.
	 */
	public ConditionConfigSnapshot() {
	}


	/**
	 * Reads the original only through its public getters, so a property that is unset there comes
	 * back as its fallback value and is then stored here through a setter. As a result has()
	 * reports that property as present on the copy. For example, an original with no description
	 * yields DEFAULT_Description, setDescription wraps it, and has("description") becomes true
	 * here.
	 */
	public ConditionConfigSnapshot( ConditionConfig original ) {
		setName(original.getName());
		setType(original.getType());
		setDescription(original.getDescription());
		setCompoundAnd(original.getCompoundAnd());
		setCompoundConditions(original.getCompoundConditions());
		// getNegatedCondition declares DataNotFoundException. Catching it here keeps one missing
		// reference from aborting the whole copy. negatedCondition stays null, so the copy returns
		// DEFAULT_NegatedCondition.
		try {
			setNegatedCondition(original.getNegatedCondition());
		} catch ( DataNotFoundException e ) {
		}
		setFieldName(original.getFieldName());
		setFieldComparator(original.getFieldComparator());
		setFieldValue(original.getFieldValue());
		setFieldCaseSensitive(original.getFieldCaseSensitive());
		setValueIsFieldName(original.getValueIsFieldName());
		setItemType(original.getItemType());
		setAclKey(original.getAclKey());
		setRightsAtLeast(original.getRightsAtLeast());
		setCreateAclKey(original.getCreateAclKey());
		setNamedQuery(original.getNamedQuery());
		setIdql(original.getIdql());
		// Same handling as for the negated condition: a failed lookup leaves jdbcConnection unset,
		// and copying goes on with the remaining properties.
		try {
			setJdbcConnection(original.getJdbcConnection());
		} catch ( DataNotFoundException e ) {
		}
		setSqlQuery(original.getSqlQuery());
		setFileExistsDirectory(original.getFileExistsDirectory());
		setFileExistsName(original.getFileExistsName());
		setFeatureName(original.getFeatureName());
		setSpecialConditionClass(original.getSpecialConditionClass());
		// These two sets are stored as the exact references the original's getters return; nothing
		// in this class copies them.
		setMandatoryFields(original.getMandatoryFields());
		setHasFields(original.getHasFields());
		// Both setters always create a wrapper, even when the original returns null. The later
		// null check in getIfConditions and getUnlessConditions then never applies, and the value
		// comes from collectionValue instead.
		setIfConditions(original.getIfConditions());
		setUnlessConditions(original.getUnlessConditions());
		// The last four properties are plain booleans, so they take the original's values
		// directly, with no null state.
		setNegate(original.getNegate());
		setActive(original.getActive());
		setUncheckedIsEmpty(original.getUncheckedIsEmpty());
		setMultiClient(original.getMultiClient());
	}


	/**
	 * getId delegates to this method, so the returned name, or DEFAULT_Name when unset, also
	 * serves as the snapshot's identity.
	 */
	@Override
	public String getName() {
		if ( getNull_Name() ) {
			return DEFAULT_Name;
		}
		else {
			return name.stringValue();
		}
	}


	/**
	 * Wraps the argument even when it is null. That differs from setNull_Name: both make getName
	 * return the default, but only setNull_Name makes has("name") return false.
	 */
	@Override
	public void setName( String value ) {
		name = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_Name() {
		return name == null || name.isNull();
	}


	@Override
	public void setNull_Name() {
		name = null;
	}


	/**
	 * Because the enum is stored bare, setType(null) and setNull_Type leave the object in the same
	 * state, and has("type") agrees with getNull_Type.
	 */
	@Override
	public ConditionType.Type getType() {
		if ( getNull_Type() ) {
			return DEFAULT_Type;
		}
		else {
			return type;
		}
	}


	@Override
	public void setType( ConditionType.Type value ) {
		type = value;
	}


	@Override
	public boolean getNull_Type() {
		return type == null;
	}


	@Override
	public void setNull_Type() {
		type = null;
	}


	@Override
	public String getDescription() {
		if ( getNull_Description() ) {
			return DEFAULT_Description;
		}
		else {
			return description.stringValue();
		}
	}


	@Override
	public void setDescription( String value ) {
		description = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_Description() {
		return description == null || description.isNull();
	}


	@Override
	public void setNull_Description() {
		description = null;
	}


	/**
	 * Unlike the other string properties, the fallback here is the literal "1" rather than a
	 * DEFAULT_ constant.
	 */
	@Override
	public String getCompoundAnd() {
		if ( getNull_CompoundAnd() ) {
			return "1";
		}
		else {
			return compoundAnd.stringValue();
		}
	}


	@Override
	public void setCompoundAnd( String value ) {
		compoundAnd = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_CompoundAnd() {
		return compoundAnd == null || compoundAnd.isNull();
	}


	@Override
	public void setNull_CompoundAnd() {
		compoundAnd = null;
	}


	/**
	 * When unset, returns the shared DEFAULT_CompoundConditions value, not a new collection per
	 * call.
	 */
	@Override
	public Collection<ConditionConfig> getCompoundConditions() {
		if ( getNull_CompoundConditions() ) {
			return DEFAULT_CompoundConditions;
		}
		else {
			return compoundConditions.collectionValue();
		}
	}


	@Override
	public void setCompoundConditions( Collection<ConditionConfig> value ) {
		compoundConditions = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_CompoundConditions() {
		return compoundConditions == null || compoundConditions.isNull();
	}


	@Override
	public void setNull_CompoundConditions() {
		compoundConditions = null;
	}


	/**
	 * The cast relies on the wrapper having been built from a ConditionConfig, which
	 * setNegatedCondition guarantees for values set through this class.
	 */
	@Override
	public ConditionConfig getNegatedCondition() throws DataNotFoundException {
		if ( getNull_NegatedCondition() ) {
			return DEFAULT_NegatedCondition;
		}
		else {
			return (ConditionConfig)negatedCondition.entityValue();
		}
	}


	@Override
	public void setNegatedCondition( ConditionConfig value ) {
		negatedCondition = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_NegatedCondition() {
		return negatedCondition == null || negatedCondition.isNull();
	}


	@Override
	public void setNull_NegatedCondition() {
		negatedCondition = null;
	}


	@Override
	public String getFieldName() {
		if ( getNull_FieldName() ) {
			return DEFAULT_FieldName;
		}
		else {
			return fieldName.stringValue();
		}
	}


	@Override
	public void setFieldName( String value ) {
		fieldName = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_FieldName() {
		return fieldName == null || fieldName.isNull();
	}


	@Override
	public void setNull_FieldName() {
		fieldName = null;
	}


	/**
	 * Stored bare like type, so passing null to the setter is the same as calling
	 * setNull_FieldComparator.
	 */
	@Override
	public Comparator.Type getFieldComparator() {
		if ( getNull_FieldComparator() ) {
			return DEFAULT_FieldComparator;
		}
		else {
			return fieldComparator;
		}
	}


	@Override
	public void setFieldComparator( Comparator.Type value ) {
		fieldComparator = value;
	}


	@Override
	public boolean getNull_FieldComparator() {
		return fieldComparator == null;
	}


	@Override
	public void setNull_FieldComparator() {
		fieldComparator = null;
	}


	@Override
	public String getFieldValue() {
		if ( getNull_FieldValue() ) {
			return DEFAULT_FieldValue;
		}
		else {
			return fieldValue.stringValue();
		}
	}


	@Override
	public void setFieldValue( String value ) {
		fieldValue = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_FieldValue() {
		return fieldValue == null || fieldValue.isNull();
	}


	@Override
	public void setNull_FieldValue() {
		fieldValue = null;
	}


	/**
	 * An unset flag and a stored false both read as false here. Only getNull_FieldCaseSensitive
	 * tells the two apart.
	 */
	@Override
	public boolean getFieldCaseSensitive() {
		if ( getNull_FieldCaseSensitive() ) {
			return false;
		}
		else {
			return fieldCaseSensitive.booleanValue();
		}
	}


	/**
	 * The parameter is primitive, so this path never stores a null inside the wrapper. Only
	 * setNull_FieldCaseSensitive returns the property to unset.
	 */
	@Override
	public void setFieldCaseSensitive( boolean value ) {
		fieldCaseSensitive = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_FieldCaseSensitive() {
		return fieldCaseSensitive == null || fieldCaseSensitive.isNull();
	}


	@Override
	public void setNull_FieldCaseSensitive() {
		fieldCaseSensitive = null;
	}


	/**
	 * Falls back to false when unset, just as getFieldCaseSensitive does.
	 */
	@Override
	public boolean getValueIsFieldName() {
		if ( getNull_ValueIsFieldName() ) {
			return false;
		}
		else {
			return valueIsFieldName.booleanValue();
		}
	}


	@Override
	public void setValueIsFieldName( boolean value ) {
		valueIsFieldName = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_ValueIsFieldName() {
		return valueIsFieldName == null || valueIsFieldName.isNull();
	}


	@Override
	public void setNull_ValueIsFieldName() {
		valueIsFieldName = null;
	}


	/**
	 * Falls back to false when unset. Despite the name, the value is a boolean.
	 */
	@Override
	public boolean getItemType() {
		if ( getNull_ItemType() ) {
			return false;
		}
		else {
			return itemType.booleanValue();
		}
	}


	@Override
	public void setItemType( boolean value ) {
		itemType = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_ItemType() {
		return itemType == null || itemType.isNull();
	}


	@Override
	public void setNull_ItemType() {
		itemType = null;
	}


	@Override
	public String getAclKey() {
		if ( getNull_AclKey() ) {
			return DEFAULT_AclKey;
		}
		else {
			return aclKey.stringValue();
		}
	}


	@Override
	public void setAclKey( String value ) {
		aclKey = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_AclKey() {
		return aclKey == null || aclKey.isNull();
	}


	@Override
	public void setNull_AclKey() {
		aclKey = null;
	}


	@Override
	public String getRightsAtLeast() {
		if ( getNull_RightsAtLeast() ) {
			return DEFAULT_RightsAtLeast;
		}
		else {
			return rightsAtLeast.stringValue();
		}
	}


	@Override
	public void setRightsAtLeast( String value ) {
		rightsAtLeast = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_RightsAtLeast() {
		return rightsAtLeast == null || rightsAtLeast.isNull();
	}


	@Override
	public void setNull_RightsAtLeast() {
		rightsAtLeast = null;
	}


	/**
	 * Falls back to false when unset. Use getNull_CreateAclKey to tell unset apart from an
	 * explicit false.
	 */
	@Override
	public boolean getCreateAclKey() {
		if ( getNull_CreateAclKey() ) {
			return false;
		}
		else {
			return createAclKey.booleanValue();
		}
	}


	@Override
	public void setCreateAclKey( boolean value ) {
		createAclKey = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_CreateAclKey() {
		return createAclKey == null || createAclKey.isNull();
	}


	@Override
	public void setNull_CreateAclKey() {
		createAclKey = null;
	}


	@Override
	public String getNamedQuery() {
		if ( getNull_NamedQuery() ) {
			return DEFAULT_NamedQuery;
		}
		else {
			return namedQuery.stringValue();
		}
	}


	@Override
	public void setNamedQuery( String value ) {
		namedQuery = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_NamedQuery() {
		return namedQuery == null || namedQuery.isNull();
	}


	@Override
	public void setNull_NamedQuery() {
		namedQuery = null;
	}


	@Override
	public String getIdql() {
		if ( getNull_Idql() ) {
			return DEFAULT_Idql;
		}
		else {
			return idql.stringValue();
		}
	}


	@Override
	public void setIdql( String value ) {
		idql = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_Idql() {
		return idql == null || idql.isNull();
	}


	@Override
	public void setNull_Idql() {
		idql = null;
	}


	/**
	 * The cast relies on setJdbcConnection having wrapped a JDBC value. When unset, the method
	 * returns DEFAULT_JdbcConnection without any lookup.
	 */
	@Override
	public JDBC getJdbcConnection() throws DataNotFoundException {
		if ( getNull_JdbcConnection() ) {
			return DEFAULT_JdbcConnection;
		}
		else {
			return (JDBC)jdbcConnection.entityValue();
		}
	}


	@Override
	public void setJdbcConnection( JDBC value ) {
		jdbcConnection = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_JdbcConnection() {
		return jdbcConnection == null || jdbcConnection.isNull();
	}


	@Override
	public void setNull_JdbcConnection() {
		jdbcConnection = null;
	}


	@Override
	public String getSqlQuery() {
		if ( getNull_SqlQuery() ) {
			return DEFAULT_SqlQuery;
		}
		else {
			return sqlQuery.stringValue();
		}
	}


	@Override
	public void setSqlQuery( String value ) {
		sqlQuery = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_SqlQuery() {
		return sqlQuery == null || sqlQuery.isNull();
	}


	@Override
	public void setNull_SqlQuery() {
		sqlQuery = null;
	}


	@Override
	public String getFileExistsDirectory() {
		if ( getNull_FileExistsDirectory() ) {
			return DEFAULT_FileExistsDirectory;
		}
		else {
			return fileExistsDirectory.stringValue();
		}
	}


	@Override
	public void setFileExistsDirectory( String value ) {
		fileExistsDirectory = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_FileExistsDirectory() {
		return fileExistsDirectory == null || fileExistsDirectory.isNull();
	}


	@Override
	public void setNull_FileExistsDirectory() {
		fileExistsDirectory = null;
	}


	@Override
	public String getFileExistsName() {
		if ( getNull_FileExistsName() ) {
			return DEFAULT_FileExistsName;
		}
		else {
			return fileExistsName.stringValue();
		}
	}


	@Override
	public void setFileExistsName( String value ) {
		fileExistsName = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_FileExistsName() {
		return fileExistsName == null || fileExistsName.isNull();
	}


	@Override
	public void setNull_FileExistsName() {
		fileExistsName = null;
	}


	@Override
	public String getFeatureName() {
		if ( getNull_FeatureName() ) {
			return DEFAULT_FeatureName;
		}
		else {
			return featureName.stringValue();
		}
	}


	@Override
	public void setFeatureName( String value ) {
		featureName = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_FeatureName() {
		return featureName == null || featureName.isNull();
	}


	@Override
	public void setNull_FeatureName() {
		featureName = null;
	}


	@Override
	public String getSpecialConditionClass() {
		if ( getNull_SpecialConditionClass() ) {
			return DEFAULT_SpecialConditionClass;
		}
		else {
			return specialConditionClass.stringValue();
		}
	}


	@Override
	public void setSpecialConditionClass( String value ) {
		specialConditionClass = new com.cyteto.v20.entity.base.SnapshotValue(value);
	}


	@Override
	public boolean getNull_SpecialConditionClass() {
		return specialConditionClass == null || specialConditionClass.isNull();
	}


	@Override
	public void setNull_SpecialConditionClass() {
		specialConditionClass = null;
	}


	/**
	 * The identity is simply the name. An unset name yields DEFAULT_Name as the id, and setId
	 * overwrites the name.
	 */
	@Override
	public String getId() {
		return getName();
	}


	@Override
	public void setId( String value ) {
		setName(value);
	}


	/**
	 * Reports whether the backing field reference is set, not whether its value is non-null, so a
	 * wrapper holding null still counts as present. Field names must match exactly, including
	 * case. Any other string returns false, including the plain boolean properties and
	 * ifConditions or unlessConditions. field must not be null, because equals is called on it.
	 */
	@Override
	public boolean has( String field ) {
		if ( field.equals("name") ) {
			return name != null;
		}
		if ( field.equals("type") ) {
			return type != null;
		}
		if ( field.equals("description") ) {
			return description != null;
		}
		if ( field.equals("compoundAnd") ) {
			return compoundAnd != null;
		}
		if ( field.equals("compoundConditions") ) {
			return compoundConditions != null;
		}
		if ( field.equals("negatedCondition") ) {
			return negatedCondition != null;
		}
		if ( field.equals("fieldName") ) {
			return fieldName != null;
		}
		if ( field.equals("fieldComparator") ) {
			return fieldComparator != null;
		}
		if ( field.equals("fieldValue") ) {
			return fieldValue != null;
		}
		if ( field.equals("fieldCaseSensitive") ) {
			return fieldCaseSensitive != null;
		}
		if ( field.equals("valueIsFieldName") ) {
			return valueIsFieldName != null;
		}
		if ( field.equals("itemType") ) {
			return itemType != null;
		}
		if ( field.equals("aclKey") ) {
			return aclKey != null;
		}
		if ( field.equals("rightsAtLeast") ) {
			return rightsAtLeast != null;
		}
		if ( field.equals("createAclKey") ) {
			return createAclKey != null;
		}
		if ( field.equals("namedQuery") ) {
			return namedQuery != null;
		}
		if ( field.equals("idql") ) {
			return idql != null;
		}
		if ( field.equals("jdbcConnection") ) {
			return jdbcConnection != null;
		}
		if ( field.equals("sqlQuery") ) {
			return sqlQuery != null;
		}
		if ( field.equals("fileExistsDirectory") ) {
			return fileExistsDirectory != null;
		}
		if ( field.equals("fileExistsName") ) {
			return fileExistsName != null;
		}
		if ( field.equals("featureName") ) {
			return featureName != null;
		}
		if ( field.equals("specialConditionClass") ) {
			return specialConditionClass != null;
		}
		return false;
	}


	/**
	 * No entity metadata is kept: the type, realm, validity result, caption and view methods all
	 * return null.
	 */
	@Override
	public EntityType getEntityType() {
		return null;
	}


	@Override
	public EntityRealm getRealm() {
		return null;
	}


	@Override
	public DocumentValidity checkValid() {
		return null;
	}


	/**
	 * Both save overloads, remove and reload do nothing, so any changes stay in this object only.
	 */
	@Override
	public void save() throws ApplicationException, DatastoreException {
	}


	@Override
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
	}


	@Override
	public void remove() throws ApplicationException, DatastoreException {
	}


	/**
	 * Removal is reported as disallowed, while update and read are reported as allowed, even
	 * though save writes nothing.
	 */
	@Override
	public boolean getRemoveAllowed() {
		return false;
	}


	@Override
	public boolean getUpdateAllowed() {
		return true;
	}


	@Override
	public String getCaption( boolean includeType ) {
		return null;
	}


	@Override
	public void reload() throws DatastoreException {
	}


	/**
	 * Always returns false, even when given this same object. This overload takes an Entity and
	 * does not replace Object.equals.
	 */
	@Override
	public boolean equals( Entity entity ) {
		return false;
	}


	/**
	 * Always false, which matches the save and reload methods doing nothing.
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}


	@Override
	public boolean getReadAllowed() {
		return true;
	}


	@Override
	public View createView( Application application ) {
		return null;
	}


	/**
	 * Access rights are not kept: the getter returns null, the setter discards its argument, and
	 * rightsHaveChanged always reports false.
	 */
	@Override
	public com.cyteto.v20.access.model.IndividualAccessRights getIndividualAccessRights() {
		return null;
	}


	@Override
	public void setIndividualAccessRights( com.cyteto.v20.access.model.IndividualAccessRights individualAccessRights ) {
	}


	@Override
	public boolean rightsHaveChanged() {
		return false;
	}


	/**
	 * Null until set. The getter returns the stored reference as is, with no default.
	 */
	private Set<String> mandatoryFields;


	@Override
	public Set<String> getMandatoryFields() {
		return mandatoryFields;
	}


	@Override
	public void setMandatoryFields( Set<String> mandatoryFields ) {
		this.mandatoryFields = mandatoryFields;
	}


	private Set<String> hasFields;


	@Override
	public Set<String> getHasFields() {
		return hasFields;
	}


	@Override
	public void setHasFields( Set<String> hasFields ) {
		this.hasFields = hasFields;
	}


	/**
	 * Unlike the other collection properties, this one has no DEFAULT_ fallback and no getNull_
	 * method, so a never-set value reads as null.
	 */
	private com.cyteto.v20.entity.base.SnapshotValue ifConditions;

	@Override
	public Collection<ConditionConfig> getIfConditions() {
		return ifConditions == null ? null : ifConditions.collectionValue();
	}


	@Override
	public void setIfConditions( Collection<ConditionConfig> value ) {
		ifConditions = new SnapshotValue( value );
	}


	/**
	 * Follows the same rules as ifConditions: null until set, then whatever the wrapper's
	 * collectionValue returns.
	 */
	private com.cyteto.v20.entity.base.SnapshotValue unlessConditions;

	@Override
	public Collection<ConditionConfig> getUnlessConditions() {
		return unlessConditions == null ? null : unlessConditions.collectionValue();
	}


	@Override
	public void setUnlessConditions( Collection<ConditionConfig> value ) {
		unlessConditions = new SnapshotValue( value );
	}


	/**
	 * This field and the three booleans after it are plain fields with in-line defaults. They are
	 * not wrapped, they have no null state, and has() does not know them.
	 */
	private boolean negate = false;

	@Override
	public boolean getNegate() {
		return negate;
	}


	@Override
	public void setNegate( boolean negate ) {
		this.negate = negate;
	}



	/**
	 * Starts as true, so a snapshot built with the no-argument constructor counts as active until
	 * setActive(false) is called.
	 */
	private boolean active = true;

	@Override
	public boolean getActive() {
		return active;
	}

	@Override
	public void setActive( boolean active ) {
		this.active = active;
	}


	/**
	 * Starts as true for an empty snapshot. The copy constructor overwrites it with the original's
	 * value.
	 */
	private boolean uncheckedIsEmpty = true;

	@Override
	public boolean getUncheckedIsEmpty() {
		return uncheckedIsEmpty;
	}

	@Override
	public void setUncheckedIsEmpty( boolean uncheckedIsEmpty ) {
		this.uncheckedIsEmpty = uncheckedIsEmpty;
	}


	/**
	 * Starts as true. Like the other plain booleans, it cannot be cleared back to an unset state.
	 */
	private boolean multiClient = true;

	@Override
	public boolean getMultiClient() {
		return multiClient;
	}

	@Override
	public void setMultiClient( boolean multiClient ) {
		this.multiClient = multiClient;
	}


}
