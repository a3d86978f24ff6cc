/*
 * Keeps a registry of relations keyed by name as a server component. For one document, it resolves
 * the relations named in that document's FlyerRelations property. getRelatedDocuments fetches the
 * registered instance from the server and splits the property on commas. It looks up each trimmed
 * name, resolves each found relation against the document and maps the relation's name to its
 * links. Unknown names and failing resolves are reported through BSM.fatal instead of being added
 * to the result.
 */
package com.cyteto.v20.document.relation;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationManager implements ServerComponent, Serializable {


    private static final long serialVersionUID = 1L;


    /**
     * Asks the server on every call, so a RelationManager must already be registered as a
     * component.
     */
    public static RelationManager getInstance() {
        return Server
            .getServer()
            .getComponentOfType( RelationManager.class );
    }


    @Override
    public void reload() {}


    /**
     * One relation per name. The key is taken from the relation's own getName.
     */
    private Map<String, Relation> relations = new HashMap<String, Relation>();


    /**
     * Gets a relation with the given name.
     */
    public Relation get( String relationName ) {
        return relations.get( relationName );
    }


    /**
     * Adds a relation.
     */
    public void add( Relation relation ) {
        // A relation whose name is already present replaces the earlier one.
        relations.put( relation.getName(), relation );
    }


    /**
     * Gets all documents related to the given document, mapped by their
     * {@link Relation}'s name.
     */
    public static Map<String, Collection<DocumentLink>> getRelatedDocuments( Document document ) {

        // Stays empty for a null document, a missing property, or relations that all give no
        // links.
        Map<String, Collection<DocumentLink>> result = new HashMap<String, Collection<DocumentLink>>();

        // Used relations
        List<Relation> relations = new ArrayList<Relation>();

        RelationManager relationManager = getInstance();

        if ( document != null ) {

            // Determine the relevant/requested relations
            Value flyerRelations = document.getProperty( "FlyerRelations" );
            if ( J.notNull( flyerRelations ) ) {

                // Multiple relations can be named separated by commas
                for ( String relationName : J.tokenize( flyerRelations.stringValue(), "," ) ) {
                    // Trimming lets "a, b" find the relation named "b".
                    relationName = relationName.trim();
                    Relation relation = relationManager.get( relationName );
                    // A name listed twice, as in "a,a", is added twice and resolved twice. The
                    // result map then keeps the second collection.
                    if ( relation == null ) {
                        BSM.fatal( "Relation '" + relationName + "' not found. Used in '" + document + "'" );
                    }
                    else {
                        relations.add( relation );
                    }
                }

            }

            if ( !relations.isEmpty() ) {
                for ( Relation relation : relations ) {

                    // Who are my related documents?
                    Collection<DocumentLink> relatedDocuments = null;
                    try {
                        relatedDocuments = relation.resolve( document );
                        // Empty collections are left out, so a missing key can mean no links as
                        // well as a failed resolve.
                        if ( !relatedDocuments.isEmpty() ) {
                            result.put( relation.getName(), relatedDocuments );
                        }
                    }
                    catch ( Exception ex ) {
                        // Any exception from resolve ends up here, including the RuntimeException
                        // that relations throw for a field of the wrong type.
                        BSM.fatal( ex, "Error resolving relation " + relation.getTitle() );
                    }

                }
            }

        }

        return result;

    }



}
