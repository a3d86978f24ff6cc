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
 * A {@link LinkRelation} is a relation that follows link fields in a
 * {@link Document}. The targets of those links are added to a host
 * document's related documents. Additionally, the {@link LinkRelation}
 * may be deep, in which case, it will recursively read all {@link DocumentLink}s
 * in the field {@link #deepField}, of each related document, to
 * add the referenced documents to the related documents, and so on.
 */
public class LinkRelation implements Relation, Serializable {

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
     * The name of the field that contains up to n flat references.
     */
    private String flatField;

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
     * The deep field comes before the flat field here; a call that swaps the two strings still
     * compiles and reads the wrong fields.
     */
    public LinkRelation(
        String name,
        LocalizeableObject title,
        String deepField,
        String flatField,
        boolean deep,
        String datastore,
        String... documentTypes
    ) {
        this.name = name;
        this.title = title;
        this.deepField = deepField;
        this.flatField = flatField;
        this.deep = deep;
        this.datastore = datastore;
        for (String documentType : documentTypes) this.documentTypes.add(documentType);
    }

    @Override
    public Collection<DocumentLink> resolve(Document host) {

        Collection<DocumentLink> result = new ArrayList<DocumentLink>();

        Application application = host.getApplication();

        resolveImpl( application, host, result, new HashSet<DocumentLink>() );

        return result;

    }

    /**
     * Each visited document adds its flat links first, then its deep children follow depth first.
     * Results accumulate in one list, so duplicates stay. The path holds the documents above the
     * current one, so a deep link back to one of them is not followed.
     */
    private void resolveImpl( Application application, Document host, Collection<DocumentLink> result, Set<DocumentLink> path ) {

        // Get the flat references (7: collection field, 8: document link field)
        ValueList flats = null;
        // The flat field is required on every visited document; if its type is neither 7 nor 8,
        // the whole resolve fails.
        byte type = host.getType( flatField );
        if ( type == Value.COLLECTION ) {
            flats = host.collectionValue( flatField );
        }
        else if ( type == Value.DOCUMENT_LINK ) {
            // A single link field yields a list of zero or one entry, so a null link is never
            // passed on.
            flats = new ValueList();
            if (host.getValue( flatField ).isNull()) {
                // field empty, ignore it
            }
            else {
                flats.add( host.get( flatField ) );
            }
        }
        else {
            throw new RuntimeException("Wrong field type for field " + host.getType() + "." + flatField + ". Expected: COLLECTION or DOCUMENT_LINK, found " + Value.typeName( type ) );
        }
        for (Value value : flats) {
            DocumentLink link = value.documentLinkValue();
            result.add( link );
        }

        // If we have recursion, get the deep links
        if ( deep ) {
            ValueList deeps = null;
            // The deep field is read only when deep is true; a sub document without a usable deep
            // field throws and aborts the whole result.
            type = host.getType( deepField );
            if ( type == Value.COLLECTION ) {
                deeps = host.collectionValue( deepField );
            }
            else if ( type == Value.DOCUMENT_LINK ) {
                deeps = new ValueList();
                if (host.getValue( deepField ).isNull()) {
                    // field empty, ignore it
                }
                else {
                    deeps.add( host.get( deepField ) );
                }
            }
            else {
                throw new RuntimeException("Wrong field type for field " + host.getType() + "." + deepField + ". Expected: COLLECTION or DOCUMENT_LINK, found " + Value.typeName( type ) );
            }
            // A cycle of deep links ends, because documents on the current path are skipped.
            path.add( new DocumentLink( host ) );
            for ( Value value : deeps ) {
                DocumentLink link = value.documentLinkValue();
                if ( path.contains( link ) ) continue;
                try {
                    Document subDocument = application.load( link );
                    resolveImpl( application, subDocument, result, path );
                }
                catch ( DataNotFoundException ex ) {
                    BSM.fatal( ex,
                        "Cannot related sub document "
                        + link
                    );
                }
            }
            path.remove( new DocumentLink( host ) );
        }

    }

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
