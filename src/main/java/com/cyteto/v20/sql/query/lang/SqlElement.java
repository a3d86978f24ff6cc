/*
 * The contract shared by every query piece: render itself as Sql code together with its bind
 * values.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.Sql;

public interface SqlElement {
    public Sql toSql();
} // SqlElement
