/*
 * Holds a SingleQuery together with a datastore name and a MappingService. It turns document
 * types, field names and relation names into table and column names by handing each lookup to the
 * mapping service. The template for the query's own document type is looked up once in the
 * constructor and kept.
 */
package com.cyteto.v20.sql.query.helper;

import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.sql.MappingService;
import com.cyteto.v20.sql.Relation;

public class QueryWrapper {

    private SingleQuery query;
    private DocumentTemplate template;
    private MappingService mappingService;
    private String datastoreName;

    public QueryWrapper( SingleQuery query, String datastoreName, MappingService mappingService ) {
        this.query = query;
        this.datastoreName = datastoreName;
        this.mappingService = mappingService;

        // This lookup calls getTemplate(String), which reads query and datastoreName, so both
        // assignments must come before it.
        this.template = getTemplate( query.getDocumentType() );
    }

    public DocumentTemplate getTemplate() {
        return template;
    }

    public String getRelationTableName( Relation relation ) {
        return mappingService.getRelationTableName( relation.getRelationName() );
    }

    public String getTableName( String documentType ) {
        return mappingService.getTableName( documentType );
    }

    public String getColumnName( String fieldName ) {
        return mappingService.getColumnName( fieldName );
    }

    public DocumentTemplate getTemplate( String documentType ) {
        // Aliases used in the query are resolved to their document type before the global template
        // lookup.
        return Templates.getGlobalTemplate( datastoreName, query.resolveAlias( documentType ) );
    }

   public String toString() {
        return query.toString();
    }
}
