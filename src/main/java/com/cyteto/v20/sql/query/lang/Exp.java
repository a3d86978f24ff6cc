package com.cyteto.v20.sql.query.lang;

/**
 * An Sql Expression
 *
 */
public interface Exp extends SqlElement {

}
