package com.cyteto.v20.document.relation;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link AbstractQueryRelation} is a relation that uses a
 * query to compute the related {@link Document}s. Those ones get added to the results
 * of the relation. Additionally, the {@link AbstractQueryRelation} may be deep, in which case, it will recursively read all {@link DocumentLink}s in the field {@link #deepField}, of each related document, to
 * add the referenced documents to the related documents, and so on.
 */
public abstract class AbstractQueryRelation implements Relation, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The name of the relation. This should be a unique name because the
     * relation can be retrieved via its name.
     */
    private String name;

    /**
     * The title of the relation.
     */
    private LocalizeableObject title;

    /**
     * The name of the field in the host document that will be used for
     * recursing further.
     */
    private String deepField;

    /**
     * The datastore for which this relation is applicable.
     */
    private String datastore;

    /**
     * True, if the relation is deep. The relation will be followed
     * via {@link #deepField}, if this setting is true.
     */
    private boolean deep = true;

    /**
     * The document types, for which the relation is applicable.
     */
    private List<String> documentTypes = new ArrayList<String>();

    /**
     * Document types are copied into an own list, so the caller's array can be reused. An empty
     * list of types is accepted.
     */
    public AbstractQueryRelation(
            String name,
            LocalizeableObject title,
            String deepField,
            boolean deep,
            String datastore,
            String... documentTypes
    ) {
        this.name = name;
        this.title = title;
        this.deepField = deepField;
        this.deep = deep;
        this.datastore = datastore;
        for (String documentType : documentTypes) this.documentTypes.add(documentType);
    }

    @Override
    public Collection<DocumentLink> resolve(Document host) {

        Collection<DocumentLink> result = new ArrayList<DocumentLink>();

        Application application = host.getApplication();

        resolveImpl( application, host, result );

        return result;

    }

    /**
     * Appends to the shared result list. Each document's query runs once, but a link found by the
     * queries of several documents appears once per document, because a list, not a set, is used.
     */
    private void resolveImpl( Application application, Document host, Collection<DocumentLink> result ) {
        Set<DocumentLink> visited = new HashSet<DocumentLink>();
        visited.add( new DocumentLink( host ) );
        resolveImpl( application, host, result, visited );
    }

    private void resolveImpl( Application application, Document host, Collection<DocumentLink> result, Set<DocumentLink> visited ) {

        // The query declared in the relation is being executed
        ValueList flats = getQueryResult( host );
        // Each query value must hold a document link; values of any other kind fail inside
        // documentLinkValue().
        for (Value value : flats) {
            DocumentLink link = value.documentLinkValue();
            result.add(link);
        }

        // If we have recursion, get the deep links
        if ( deep ) {
            ValueList deeps = null;
            // The deep field is read only when deep is true, so deepField may be null for
            // relations that are not deep.
            byte type = host.getType(deepField);
            // 7: collection field, 8: document link field
            if ( type == Value.COLLECTION ) {
                deeps = host.collectionValue(deepField);
            }
            else if ( type == Value.DOCUMENT_LINK ) {
                deeps = new ValueList();
                if ( host.getValue(deepField).isNull() ) {
                    // field empty, ignore it
                }
                else {
                    deeps.add(host.get(deepField));
                }
            }
            else {
                // Any other field type aborts the whole resolve with this exception, and partial
                // results are lost.
                throw new RuntimeException("Wrong field type for field " + host.getType() + "." + deepField + ". Expected: COLLECTION or DOCUMENT_LINK, found " + Value.typeName(type));
            }
            // Recursion is only as deep as the links go. Each linked document is followed once,
            // so a cycle of deep links ends.
            for (Value value : deeps) {
                DocumentLink link = value.documentLinkValue();
                if ( !visited.add(link) ) continue;
                try {
                    Document subDocument = application.load(link);
                    resolveImpl( application, subDocument, result, visited );
                } catch (DataNotFoundException ex) {
                    BSM.fatal(ex, "Cannot related sub document " + link);
                }
            }
        }

    }

    /**
     * Runs once for each visited document, with that document as context.
     */
    protected abstract ValueList getQueryResult(Document host);

    @Override
    public LocalizeableObject getTitle() {
        return title;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public String getApplicableDatastore() {
        return datastore;
    }


    @Override
    public Collection<String> getApplicableDocumentTypes() {
        return documentTypes;
    }

    @Override
    public String toString() {
        return name;
    }

}
