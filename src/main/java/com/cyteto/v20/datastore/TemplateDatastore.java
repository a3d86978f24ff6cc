/*
 * Empty class with no members; it provides only its type.
 */
package com.cyteto.v20.datastore;

public class TemplateDatastore {

}
