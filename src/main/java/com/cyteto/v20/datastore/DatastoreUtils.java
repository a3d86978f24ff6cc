package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Static helpers to read field values from documents in a datastore.
 */
public class DatastoreUtils {


    /**
     * Search a document with the given key, using the provided application's datastore view
     * @return the extracted field values, in the same order as were given in the query
     * @throws DataNotFoundException in case the document was not found
     */
    public static Value[] find( final Application application,
                                final DocumentLink link,
                                final String... fields )

        throws DataNotFoundException {

        // Delegates with the varargs array wrapped as an iterable.
        return find( application, link, J.iterable( fields ) );

    }


    /**
     * Search a document with the given key, using the provided application's datastore view
     * @return the extracted field values, in the same order as were given in the field query
     * @throws DataNotFoundException in case the document was not found
     */
    public static Value[] find( final Application application,
                                final DocumentLink link,
                                final Iterable< String > fields )

        throws DataNotFoundException {

        // Access control is turned off for this lookup.
        final Query query = Query.create( false, link.getType() );
        query.setAccessControl( false );
        final DocumentTemplate template = application.getTemplate( link.getDatastore(), link.getType() );
        int fieldCount = 0;
        // Counts the fields and marks each one for early loading; the fields are iterated a second
        // time below, so the iterable must give the same sequence twice.
        for( String field : fields ) {
            fieldCount ++;
            SQLDatastore.earlyLoad( query, field );
        }
        // Filters on every key field of the template, taking the values from the link.
        for( Integer index : template.getKeyIndexes() ) {
            query.add( Query.exp( template.getName( index ), "=", new Value( link.getKey( index ) ) ) );
        }

        CollectionDocument documents = application.perform( query );
        if( documents.getDocumentCount() == 0 ) {
            throw new DataNotFoundException( link );
        }

        // Only the first matching document is used if several are found.
        Document document = documents.get( 0 );
        Value result[] = new Value[ fieldCount ];
        int i = 0;
        for( String field : fields ) {
            result[ i ] = document.get( field );
            i ++;
        }

        return result;

    }


    /**
     * Collects the found values into a ValueList by way of an iterator callback.
     */
    public static ValueList find( SingleQuery query, Datastore datastore ) {
        final FindFields findFields = new FindFields();
        final ValueListIterator iterator = new ValueListIterator();
        datastore.find( query, findFields, iterator );
        return iterator.getValueList();
    }


}
