/*
 * Builds runtime Condition objects from ConditionConfig records. The config's type picks a
 * concrete condition class, which receives the name, a localized description and the negate flag.
 * Negate, Compound and the if- and unless-lists refer to other conditions by name, which are
 * looked up through the ConditionManager under a client id. Inactive or unresolved references are
 * skipped or replaced rather than failing. After the type-specific object exists, common code
 * applies the description, the multi-client flag and the if/unless lists, and configuration errors
 * surface as ApplicationException.
 */
package com.cyteto.v20.condition.config;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.util.AclUtils;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ConditionType;
import com.cyteto.v20.condition.NamedCondition;
import com.cyteto.v20.condition.base.ConditionAdapter;
import com.cyteto.v20.condition.condition.AclCondition;
import com.cyteto.v20.condition.condition.CompoundCondition;
import com.cyteto.v20.condition.condition.FalseCondition;
import com.cyteto.v20.condition.condition.FeatureAvailableCondition;
import com.cyteto.v20.condition.condition.FieldValueCondition;
import com.cyteto.v20.condition.condition.FileExistsCondition;
import com.cyteto.v20.condition.condition.HasFieldsCondition;
import com.cyteto.v20.condition.condition.MandatoryFieldsCondition;
import com.cyteto.v20.condition.condition.NegateCondition;
import com.cyteto.v20.condition.condition.PassQueryCondition;
import com.cyteto.v20.condition.condition.QueryHasResultCondition;
import com.cyteto.v20.condition.condition.ScriptedCondition;
import com.cyteto.v20.condition.condition.SqlChangedValueCondition;
import com.cyteto.v20.condition.condition.SqlCondition;
import com.cyteto.v20.condition.condition.TrueCondition;
import com.cyteto.v20.condition.condition.UnsavedDocumentCondition;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.tree.Path;
import com.cyteto.v20.util.tree.impl.PathString;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConditionFactory implements ServerComponent {

  /**
   * Passed to the SQL-based conditions so they can open JDBC connections by name.
   */
  private ConnectionPools connectionPools;
  /**
   * Source of already built conditions that compound, negate, if and unless conditions refer to.
   */
  private ConditionManager conditionManager;

  public ConditionFactory( ConnectionPools connectionPools,
      ConditionManager conditionManager ) {

    this.connectionPools = connectionPools;
    this.conditionManager = conditionManager;

  }

  /**
   * The client id is not stored in the condition itself, but used to get
   * subconditions (if any) from the conditionmanager.
   * 
   */
  public NamedCondition createNamedCondition( String clientId,
      ConditionConfig conditionConfig ) throws ApplicationException,
      DataNotFoundException {
    // The adapter gets the clientId as passed in. createCondition may switch to "0" for its own
    // lookups.
    return new ConditionAdapter( clientId, conditionConfig.getName(),
        createCondition( clientId, conditionConfig ) );
  }

  /**
   * The client id is not stored in the condition itself, but used to get
   * subconditions (if any) from the conditionmanager.
   * 
   */
  public Condition createCondition( String clientId,
      ConditionConfig conditionConfig ) throws ApplicationException,
      DataNotFoundException {

    Condition condition = null;

    // When multi-client conditions are disabled, every referenced condition and named query is
    // looked up under client "0".
    if ( !ClientManagerConfig.getInstance().getMultiClientConditions() ) {
      clientId = "0";
    }

    ConditionType.Type type = conditionConfig.getType();
    String name = conditionConfig.getName();

    // The description stays null when none is configured, and a non-null text is wrapped for the
    // "Condition" locale bundle.
    LocalizeableObject description = null;
    if ( conditionConfig.getDescription() != null ) {
      description = new LocalizedString( "Condition",
          conditionConfig.getDescription() );
    }

    boolean negate = conditionConfig.getNegate();

    // True
    if ( type == ConditionType.Type.True ) {

      condition = new TrueCondition( name, description, negate );

    }

    // False
    else if ( type == ConditionType.Type.False ) {

      condition = new FalseCondition( name, description, negate );

    }

    // Negate
    else if ( type == ConditionType.Type.Negate ) {

      // Only an active referenced condition that the manager can resolve is wrapped.
      ConditionConfig negatedConditionConfig = conditionConfig
          .getNegatedCondition();
      if ( negatedConditionConfig.getActive() ) {

        Condition negatedCondition = conditionManager.get( clientId,
            negatedConditionConfig.getName() );
        if ( negatedCondition != null ) {

          condition = new NegateCondition( name, negatedCondition,
              description, negate );

        } else {

          // An unresolved name falls back to a TrueCondition, so the NegateCondition still gets an
          // operand.
          condition = new NegateCondition( name, new TrueCondition(),
              description, negate );

        }
      } else {

        // An inactive referenced condition is also replaced by TrueCondition.
        condition = new NegateCondition( name, new TrueCondition(),
            description, negate );

      }

    }

    // Compound
    else if ( type == ConditionType.Type.Compound ) {

      // The stored value may be the numeric flag or an operator name. "0" and "1" are first mapped
      // to the OR and AND names, for example "1" becomes AND's name.
      String compoundOperator = conditionConfig.getCompoundAnd();

      if ( StringUtils.equal( compoundOperator, "0", true, true, false ) ) {
        compoundOperator = BinaryBooleanOperator.OR.getName();
      }

      if ( StringUtils.equal( compoundOperator, "1", true, true, false ) ) {
        compoundOperator = BinaryBooleanOperator.AND.getName();
      }

      // OR is kept if the operator name is unknown; the lookup error is logged.
      BinaryBooleanOperator operator = BinaryBooleanOperator.OR;

      // Names other than "0", "1" or a known operator name leave OR in place.
      try {
        operator = BinaryBooleanOperator.forName( compoundOperator );
      } catch ( ClassNotFoundException ex ) {
        BsmLogger.logger.error( "Invalid compound operator in " +
        conditionConfig, ex );
      }

      CompoundCondition result = new CompoundCondition( name, operator,
          description, negate );

      // Each active subcondition resolved by name is added in config order. Inactive or unknown
      // ones are left out, so a compound can end up with no children.
      Iterator i = conditionConfig.getCompoundConditions().iterator();
      while ( i.hasNext() ) {

        ConditionConfig subConfig = (ConditionConfig) i.next();
        if ( subConfig.getActive() ) {

          Condition subCondition = conditionManager.get( clientId, subConfig
              .getName() );
          if ( subCondition != null ) {

            result.add( subCondition );

          }
        }
      }

      condition = result;

    }

    // FieldValue
    else if ( type == ConditionType.Type.FieldValue ) {

      // The configured field value is wrapped in Value. With getValueIsFieldName it names another
      // field to compare against rather than being a literal.
      Comparator.Type comparator = conditionConfig
          .getFieldComparator();
      condition = new FieldValueCondition( name, conditionConfig
          .getFieldName(), comparator, new Value( conditionConfig
          .getFieldValue() ), conditionConfig.getFieldCaseSensitive(),
          conditionConfig.getValueIsFieldName(), description, negate );
    }

    // Mandatory Fields
    else if ( type == ConditionType.Type.MandatoryFields ) {

      condition = new MandatoryFieldsCondition( name, conditionConfig
          .getMandatoryFields(), conditionConfig.getUncheckedIsEmpty(),
          description, negate );

    }

    // Has Fields
    else if ( type == ConditionType.Type.HasFields ) {

      condition = new HasFieldsCondition( name, conditionConfig.getHasFields(),
          description, negate );

    }

    else if ( type == ConditionType.Type.UnsavedDocument ) {

      condition = new UnsavedDocumentCondition( name, description, negate );

    }

    else if ( type == ConditionType.Type.AccessControlEntry ) {

      // The ACL key text is split on dots into a path before the key is built, so "a.b.c" gives
      // three segments.
      Path path = new PathString( conditionConfig.getAclKey(), '.' );
      AccessControlKey aclKey = AclUtils.createKey( path );

      // Default to WRITE in case of errors
      AccessLevel rightsAtLeast = AccessLevel.WRITE;
      try {
        rightsAtLeast = AccessLevel
            .forName( conditionConfig.getRightsAtLeast() );
      } catch ( Exception ex ) {
        BsmLogger.logger.error( "Invalid access level in " +
        conditionConfig, ex );
      }

      // getCreateAclKey is handed to the condition together with the resolved key and the minimum
      // access level.
      condition = new AclCondition( name, aclKey, rightsAtLeast,
          conditionConfig.getCreateAclKey(), description, negate );

    }

    else if ( type == ConditionType.Type.Query ) {

      Query query = null;

      // A named query wins over IDQL text when both are set. A named query is looked up per
      // client, while IDQL is parsed against the server.
      if ( conditionConfig.getNamedQuery() != null ) {

        query = Server.getServer().getQueryManager().getQuery( clientId,
            conditionConfig.getNamedQuery() );

      } else if ( conditionConfig.getIdql() != null ) {

        try {
          query = QueryManager
              .parse( conditionConfig.getIdql(), Server.getServer(), false );
        } catch ( ParseException ex ) {
          throw new ApplicationException( ex, new LocalizedString( "System",
              "Error parsing idql query: '$0'", conditionConfig.getIdql() ) );
        }

      } else {

        // A Query condition without either source cannot be built, so construction stops here.
        throw new ApplicationException( new LocalizedString( "System",
            "Named query or Idql must be defined" ) );

      }

      // PassQueryCondition and QueryHasResultCondition below resolve their query the same way.
      condition = new PassQueryCondition( name, query, description, negate );

    }

    else if ( type == ConditionType.Type.QueryHasResult ) {

      Query query = null;

      if ( conditionConfig.getNamedQuery() != null ) {

        query = Server.getServer().getQueryManager().getQuery( clientId,
            conditionConfig.getNamedQuery() );

      } else if ( conditionConfig.getIdql() != null ) {

        try {
          query = QueryManager
              .parse( conditionConfig.getIdql(), Server.getServer(), false );
        } catch ( ParseException ex ) {
          throw new ApplicationException( ex, new LocalizedString( "System",
              "Error parsing idql query: '$0'", conditionConfig.getIdql() ) );
        }

      } else {

        throw new ApplicationException( new LocalizedString( "System",
            "Named query or Idql must be defined" ) );

      }

      condition = new QueryHasResultCondition( name, query, description,
          negate );

    }

    else if ( type == ConditionType.Type.Sql ) {

      // Both lookup failures are wrapped in one "Problems loading jdbc connection" message, with
      // the cause kept.
      try {

        condition = new SqlCondition( name, description, connectionPools,
            conditionConfig.getJdbcConnection(), conditionConfig.getSqlQuery(),
            negate );

      } catch ( DataNotFoundException ex ) {

        throw new ApplicationException( ex, new LocalizedString( "System",
            "Problems loading jdbc connection" ) );

      } catch ( ClassNotFoundException ex ) {

        throw new ApplicationException( ex, new LocalizedString( "System",
            "Problems loading jdbc connection" ) );

      }
    }

    else if ( type == ConditionType.Type.FileExists ) {

      // The directory path and file name are stored separately and handed on to
      // FileExistsCondition unchanged.
      File dir = new File( conditionConfig.getFileExistsDirectory() );
      String fileName = conditionConfig.getFileExistsName();

      condition = new FileExistsCondition( name, dir, fileName, description,
          negate );

    }

    else if ( type == ConditionType.Type.SqlChangedValue ) {

      try {

        // This is built the same way as the Sql branch, only with the class that compares against
        // the previously stored value.
        condition = new SqlChangedValueCondition( name, description,
            connectionPools, conditionConfig.getJdbcConnection(), conditionConfig
                .getSqlQuery(), negate );

      } catch ( DataNotFoundException ex ) {

        throw new ApplicationException( ex, new LocalizedString( "System",
            "Problems loading jdbc connection" ) );

      } catch ( ClassNotFoundException ex ) {

        throw new ApplicationException( ex, new LocalizedString( "System",
            "Problems loading jdbc connection" ) );

      }

    }

    else if ( type == ConditionType.Type.FeatureAvailable ) {

      condition = new FeatureAvailableCondition( name, conditionConfig
          .getFeatureName(), description, negate );

    }

    else if ( type == ConditionType.Type.Special ) {

      String className = conditionConfig.getSpecialConditionClass();

      // The special class string carries a prefix. "pico:" names a server component, and
      // "bshclass:" names a script path relative to scripts/.
      if ( className.startsWith( "pico:" ) ) {

        className = StringUtils.after( className, "pico:" );

        try {
          // The component found by this name is cast to Condition and used directly, so it does
          // not receive this config's name, description or negate flag.
          condition = (Condition) Server.getServer().getComponentOfName(
              className );
        } catch ( ClassNotFoundException ex ) {
          throw new ApplicationException( "Unknown condition class: " +
          className );
        }

      }

      else if ( className.startsWith( "bshclass:" ) ) {

        String script = StringUtils.after( className, "bshclass:" ).trim();

        // Whitespace around the script name is trimmed first, so "bshclass: check.bsh" resolves
        // under scripts/.
        condition = new ScriptedCondition( name, new File( Fullname
            .fullname( "scripts/" + script ) ), description, negate );

      }

      else {

        // Any other prefix, or none at all, is rejected.
        throw new ApplicationException( "Unknown condition class: " +
        className );
      }
    }

    // Reached when the type matched none of the branches above.
    if ( condition == null ) {

      throw new ApplicationException( "Unsupported condition type " + type );
    }

    // The description is set here as well, so conditions obtained from components also get it.
    condition.setDescription( description );

    // Make multiclient condition
    condition.setMultiClient( conditionConfig.getMultiClient() );

    // If-conditions
    List<Condition> ifConditions = new ArrayList<Condition>();
    // If-conditions are resolved by name in config order, and inactive or unknown entries are
    // skipped.
    for ( ConditionConfig ifConfig : conditionConfig.getIfConditions() ) {

      // A name match is an error even when the entry is inactive, because this check runs before
      // the active test. Only a condition listing itself directly is caught.
      if ( ifConfig.getName().equals( conditionConfig.getName() ) ) {
        throw new ApplicationException( "Cannot use condition '"
            + conditionConfig.getName() + "' in own if-conditions" );
      }

      if ( ifConfig.getActive() ) {
        Condition ifCondition = conditionManager.get( clientId, ifConfig
            .getName() );
        if ( ifCondition != null ) {
          ifConditions.add( ifCondition );
        }
      }
    }
    // An empty list is set when nothing resolves, never null.
    condition.setIfConditions( ifConditions );

    // Unless-conditions
    List<Condition> unlessConditions = new ArrayList<Condition>();
    // Unless-conditions follow the same lookup, skip and self-reference rules as if-conditions.
    for ( ConditionConfig unlessConfig : conditionConfig.getUnlessConditions() ) {

      if ( unlessConfig.getName().equals( conditionConfig.getName() ) ) {
        throw new ApplicationException( "Cannot use condition '"
            + conditionConfig.getName() + "' in own unless-conditions" );
      }

      if ( unlessConfig.getActive() ) {
        Condition unlessCondition = conditionManager.get( clientId, unlessConfig
            .getName() );
        if ( unlessCondition != null ) {
          unlessConditions.add( unlessCondition );
        }
      }
    }
    // Like the if-list, this list is never null.
    condition.setUnlessConditions( unlessConditions );

    return condition;

  }

  /**
   * Holds no reloadable state; the server component contract requires it.
   */
  public void reload() {

  }

}
