/*
 * Stands for a table in a generated SQL query, rendered as its alias when one is set and otherwise
 * by its name; given both a main-table column and a local column name, it also holds a join from
 * its own column to that main-table column.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

public class Table implements SqlElement {


  private String name;
  private String alias;

  private Join join;


  public Table( String name, String alias, Column mainTableColumn, String localColumn ) {
    this.name = name;
    this.alias = alias;

    if( mainTableColumn != null && localColumn != null) {
      join = new Join(
        new Column( this,  localColumn, false ),
        mainTableColumn
      );
    }
  }



  public Sql toSql() {
    if( alias != null ) {
      return new SimpleSql( alias );
    } else {
      return new SimpleSql( name );
    }
  }



  /**
   * Passing false renders the real name even when an alias exists.
   */
  public Sql toSql( boolean useAlias ) {
    if( alias != null && useAlias ) {
      return new SimpleSql( alias );
    } else {
      return new SimpleSql( name );
    }
  }



  public String toString() {
    return toSql().getCode();
  }



  public String getName() {
    return name;
  }



  public String getAlias() {
    return alias;
  }



  public Join getJoin() {
    return join;
  }

}
