/*
 * Declares an empty class with no members in this package.
 */
package com.cyteto.v20.datastore.sql;

public class SQLShell {
}
