/*
 * Holds the keys under which a condition config's properties are stored in its named data.
 * ConditionConfigImpl imports them statically, so each of its getters and setters reads and writes
 * one of these keys. Its MandatoryFields, HasFields, IfConditions, UnlessConditions, Negate,
 * Active, MultiClient and UncheckedIsEmpty properties use literal keys instead and have no
 * constant here.
 */
package com.cyteto.v20.condition.impl;

public interface ConditionConfigFields {

  String FIELD_NAME = "Name";

  String FIELD_TYPE = "Type";

  String FIELD_DESCRIPTION = "Description";

  String FIELD_DESCRIBE_CONDITION_IF = "DescribeConditionIf";

  String FIELD_COMPOUND_AND = "CompoundAnd";

  String FIELD_COMPOUND_CONDITIONS = "CompoundConditions";

  String FIELD_NEGATED_CONDITION = "NegatedCondition";

  String FIELD_FIELD_NAME = "FieldName";

  String FIELD_FIELD_COMPARATOR = "FieldComparator";

  String FIELD_FIELD_VALUE = "FieldValue";

  String FIELD_FIELD_CASE_SENSITIVE = "FieldCaseSensitive";

  String FIELD_VALUE_IS_FIELD_NAME = "ValueIsFieldName";

  String FIELD_ITEM_TYPE = "ItemType";

  String FIELD_ACL_KEY = "AclKey";

  String FIELD_RIGHTS_AT_LEAST = "RightsAtLeast";

  String FIELD_CREATE_ACL_KEY = "CreateAclKey";

  String FIELD_NAMED_QUERY = "NamedQuery";

  String FIELD_IDQL = "Idql";

  String FIELD_JDBC_CONNECTION = "JdbcConnection";

  String FIELD_SQL_QUERY = "SqlQuery";

  String FIELD_FILE_EXISTS_DIRECTORY = "FileExistsDirectory";

  String FIELD_FILE_EXISTS_NAME = "FileExistsName";

  String FIELD_FEATURE_NAME = "FeatureName";

  String FIELD_SPECIAL_CONDITION_CLASS = "SpecialConditionClass";

}
