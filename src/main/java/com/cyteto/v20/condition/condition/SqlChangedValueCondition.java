package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Condition is true if a passed SQL query result has changed between 2 checks.
 * Please ensure the query is limited to 1 return value from a single row.
 */
public class SqlChangedValueCondition extends BaseSqlCondition {

  /**
   * Static, so the last seen value is shared by all instances with the same query text, across
   * clients, and kept for the life of the class.
   */
  private static Map<String, String> tracking = new HashMap<String, String>();

  public SqlChangedValueCondition( String name,
      LocalizeableObject description, ConnectionPools connectionPools,
      JDBC jdbc, String query, boolean negate ) throws ClassNotFoundException {
    super( name, connectionPools, jdbc, query, description, negate );
  }

  public SqlChangedValueCondition( String name,
      LocalizeableObject description, ConnectionPools connectionPools,
      String jdbcConnectionName, String query, boolean negate )
      throws ClassNotFoundException {
    super( name, connectionPools, jdbcConnectionName, query, description,
        negate );
  }

  protected ConditionResult.Type evaluateResult( ResultSet resultSet )
      throws SQLException {

    // Only the first column of the first row is compared; extra rows are ignored.
    if ( resultSet.next() ) {

      String result = resultSet.getString( 1 );
      // The first check after start finds no stored value, so unless both sides compare as equal
      // under StringUtils.equal it reports a change.
      String storedValue = getStoredValue();

      // Has not changed
      if ( StringUtils
          .equal( result, storedValue, true, true, false ) ) {

        // Unchanged gives False, and the stored value stays as it was.
        return ConditionResult.Type.False;

      }

      // Changed, so return true and memorize new value for next check
      else {

        // Storing before returning means the same value reports True only once, then False until
        // it changes again.
        setStoredValue( result );

        return ConditionResult.Type.True;

      }
    } else {

      // An empty result set is Undecided and leaves the stored value untouched.
      return ConditionResult.Type.Undecided;

    }

  }

  /**
   * Access is synchronized on the shared map, since the map is shared by every instance.
   */
  private void setStoredValue( String currentValue ) {
    synchronized ( tracking ) {
      tracking.put( query, currentValue );
    }
  }

  private String getStoredValue() {
    synchronized ( tracking ) {
      return tracking.get( query );
    }
  }

  protected LocalizeableObject getGenericDescription( boolean negate ) {
    if ( negate ) {
      return new LocalizedString( "Condition",
          "Result value of SQL Query '$0' has not changed", query );
    } else {
      return new LocalizedString( "Condition",
          "Result value of SQL Query '$0' has changed", query );
    }
  }

}
