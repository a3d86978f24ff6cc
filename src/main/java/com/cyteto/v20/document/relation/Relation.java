package com.cyteto.v20.document.relation;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Collection;

/**
 * A relation is a descriptor of an algorithm which computes related documents from a host
 * document.
 */
public interface Relation {


    /**
     * Returns the document types for which this relation is applicable.
     */
    public Collection<String> getApplicableDocumentTypes();


    /**
     * Returns the name of the datastore for which this relation is applicable.
     */
    public String getApplicableDatastore();


    /**
     * Resolve the related items for the given host {@link Document}.
     */
    public Collection<DocumentLink> resolve( Document host );


    /**
     * Returns the name of the relation.
     */
    public String getName();


    /**
     * Gets the title of the relation.
     */
    public LocalizeableObject getTitle();


}
