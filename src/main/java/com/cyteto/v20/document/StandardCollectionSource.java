/*
 * Describes where a list of values comes from and loads it on request. Type selects the source: a
 * collection or query registered by name, a Query object, or a fixed ValueList, and valueType
 * records the type of the listed values. getValues dispatches on type to the application's
 * collection manager, its query cache, a direct query run, or the held list. setFieldProperty
 * records a named source on a document field as a "Collection" or "Query" property.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Query;

public class StandardCollectionSource implements CollectionSource {

    public enum Type {
        NamedCollection,
        NamedQuery,
        Query,
        Collection;
    }
    
    
    private Type type;
    
    private String name;
    
    private byte valueType;
    
    private Query query;

    private ValueList collection;
    
    
    /**
     * This constructor leaves query and collection null, so on its own it fits only the two named
     * types.
     */
    public StandardCollectionSource (Type type, String name, byte valueType) {
        this.type = type;
        this.name = name;
        this.valueType = valueType;
    }

    
    /**
     * Query sources take their name from the query and yield document links.
     */
    public StandardCollectionSource (Query query) {
        this (Type.Query, query.getName (), Value.DOCUMENT_LINK );
        this.query = query;
    }
    
    public StandardCollectionSource (ValueList collection, byte valueType) {
        this (Type.Collection, "", valueType);
        this.collection = collection;
    }
    

    public Type getType () {
        return type;
    }

    public void setType ( Type type ) {
        this.type = type;
    }

    public String getName () {
        return name;
    }

    public void setName ( String name ) {
        this.name = name;
    }

    public byte getValueType () {
        return valueType;
    }

    public void setValueType ( byte valueType ) {
        this.valueType = valueType;
    }



    /**
     * forceReload removes a cached named collection before fetching and is passed on to the query
     * cache for named queries; it has no effect on Query and Collection sources.
     */
    public ValueList getValues(Application application, Document context, boolean forceReload) {

        if (type == Type.NamedCollection) {
            CollectionManager collectionManager = application.getCollectionManager();
            if (forceReload) {
                collectionManager.remove(name);
            }
            return collectionManager.get(name, context);
        
        } else if (type == Type.NamedQuery) {
            return application.getQueryCache ( )
                    .get ( name, forceReload, context )
                    .getCollection ();
            
        } else if (type == Type.Query) {
            
            // The context is set only for this call and cleared afterwards, also when perform
            // throws an exception.
            if ( J.notNull ( context ) ) {
                query.setContext ( context );
            }
            
            try {
                return application.perform ( query ).getCollection ();
            } finally {
                query.setContext ( null );
            }
            
        } else if (type == Type.Collection) {
            
            // A fixed collection is returned as held; context and forceReload are ignored.
            return collection;
            
        } else {
            throw new RuntimeException ( "Loading not implemented for collection source type " + type.name() );
        }
    }
    
    
    /**
     * Only the two named types can be stored as field properties, since only the source name is
     * written; Query and Collection sources throw.
     */
    public void setFieldProperty(Document document, String fieldName) {
        if (type == Type.NamedCollection) {
            document.setProperty(fieldName, "Collection", name);
        } else if (type == Type.NamedQuery) {
            document.setProperty(fieldName, "Query", name);
        } else if (type == Type.Query || type == Type.Collection) {
            throw new RuntimeException ( "Collection source type '" + type.name() + "' not supported as field property" );
        } else {
            throw new RuntimeException ( "No field properties available for collection source type " + type.name() );
        }
    }
    
    
    /**
     * Named queries yield document links, while namedCollection below declares string values.
     */
    public static StandardCollectionSource namedQuery(String queryName) {
        return new StandardCollectionSource(Type.NamedQuery, queryName, Value.DOCUMENT_LINK);
    }

    
    public static StandardCollectionSource namedCollection(String collectionName) {
        return new StandardCollectionSource(Type.NamedCollection, collectionName, Value.STRING);
    }
    
}
