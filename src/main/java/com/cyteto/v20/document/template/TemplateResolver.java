/*
 * Looks up a document template by datastore name and document type.
 */
package com.cyteto.v20.document.template;

public interface TemplateResolver {

    DocumentTemplate getTemplate( String datastore, String documentType );

}
