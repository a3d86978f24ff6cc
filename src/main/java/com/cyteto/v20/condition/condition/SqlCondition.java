/*
 * Tests whether a SQL query returns at least one row. Connection handling and query execution come
 * from BaseSqlCondition. This class only turns the ResultSet into True or False and supplies the
 * generic description.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlCondition extends BaseSqlCondition {

  public SqlCondition( String name, LocalizeableObject description,
      ConnectionPools connectionPools, JDBC jdbc, String query, boolean negate )
      throws ClassNotFoundException {
    super( name, connectionPools, jdbc, query, description, negate );
  }

  public SqlCondition( String name, LocalizeableObject description,
      ConnectionPools connectionPools, String jdbcConnectionName,
      String query, boolean negate ) throws ClassNotFoundException {
    super( name, connectionPools, jdbcConnectionName, query, description,
        negate );
  }

  /**
   * Only one call to next is made and no column is read. Any first row gives True, and an empty
   * result gives False, never Undecided.
   */
  protected ConditionResult.Type evaluateResult( ResultSet resultSet )
      throws SQLException {

    if ( resultSet.next() ) {
      return ConditionResult.Type.True;
    } else {
      return ConditionResult.Type.False;
    }
  }

  /**
   * The description follows the negate flag, and $0 is replaced by the query text.
   */
  protected LocalizeableObject getGenericDescription( boolean negate ) {
    if ( negate ) {
      return new LocalizedString( "Condition",
          "SQL Query '$0' has no result entry", query );
    } else {
      return new LocalizedString( "Condition",
          "SQL Query '$0' has at least one result entry", query );
    }
  }

}
