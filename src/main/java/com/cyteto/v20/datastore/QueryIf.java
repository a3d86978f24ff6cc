/*
 * Query subclass that adds no members and behaves as Query.
 */
package com.cyteto.v20.datastore;

public class QueryIf extends Query {

}
