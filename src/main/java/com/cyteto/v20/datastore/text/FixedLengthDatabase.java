/*
 * Routes document operations to one fixed-width text table per document type. The constructor
 * builds a FixedLengthDatabaseTable for each template type of the datastore and keys it by type in
 * allTables; its file is named path/type.suffix. Load, insert, update, delete and unchecked insert
 * look up the table by the document's type and fail with DataNotFoundException when none is
 * registered. Otherwise they delegate to the table, and every write then marks the document
 * unchanged and SAVED. Queries read every table in full, merge the rows into one collection and
 * filter that by the query.
 */
package com.cyteto.v20.datastore.text;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class FixedLengthDatabase extends BasicTextDatabase {

    /**
     * Maps each document type string to its table; a type whose file could not be opened has no
     * entry, so lookups for it return null.
     */
    public Hashtable allTables = new Hashtable();

    public FixedLengthDatabase(Application application, String path, String suffix, Datastore datastore, String header, String tail, String mask, String intermediate, boolean intermediateIsLine) {
        super(application, path, suffix);

        // The templates registered under the datastore's name decide which tables exist; e.g. type
        // "Order" with path "data" and suffix "txt" maps to data/Order.txt, using the platform
        // separator.
        DocumentTemplate[] templates = Templates.getTemplates(application, datastore.getName()).toArray(new DocumentTemplate[0]);
        for (int i = 0; i < templates.length; i++) {
            String documentType = templates[i].getType();
            String filename = path + File.separator + documentType + "." + suffix;
            try {
                allTables.put(documentType,
                              new FixedLengthDatabaseTable(application, filename, datastore, documentType, header, tail, mask, intermediate, intermediateIsLine));
            } catch (IOException ex) {
                // An open failure is handed to the application and construction carries on with
                // the remaining types.
                application.handleException(ex);
            }

        }


    }

    /**
     * Neither queryIterator nor datastore is read here; every row of every table is loaded into
     * memory before the query is applied.
     */
    public CollectionDocument query(Query query, QueryIterator queryIterator, Datastore datastore) {
        CollectionDocument result = new CollectionDocument(application, "");
        Enumeration tables = allTables.keys();
        while (tables.hasMoreElements()) {
            FixedLengthDatabaseTable table = (FixedLengthDatabaseTable)allTables.get(tables.nextElement());
            try {
                CollectionDocument document = table.getAllData();
                result.add(document, false);
            } catch (Exception ex) {
                // A table that fails to read is logged and skipped, so the result may cover only
                // some types.
                application.log(ex);
            }
        }

        // Filtering runs once on the merged rows, and the filtered collection is wrapped in a
        // fresh CollectionDocument with an empty name.
        result = new CollectionDocument(application, "", result.filterDocuments(query).getCollection());

        return result;
    }

    public Document load(DocumentLink link) throws DataNotFoundException {
        FixedLengthDatabaseTable table = (FixedLengthDatabaseTable)allTables.get(link.getDocumentType());
        if (table == null) {
            throw new DataNotFoundException(link, new LocalizedString("Error", "Unknown document type '$0' (Template wrong or missing?)", link.getDocumentType()));
        }
        // Both kinds of read error from the table are rethrown as DataNotFoundException with the
        // original as cause, so callers handle one exception type.
        try {
            return table.getDocument(link);
        } catch (DatastoreException ex) {
            throw new DataNotFoundException(link, null, null, ex);
        } catch (IOException ex) {
            throw new DataNotFoundException(link, null, null, ex);
        }
    }

    /**
     * Fills the given document in place from the stored row found through a link built from it:
     * fields it already has are overwritten, and missing ones are added with the stored key flag.
     */
    public void load(Document document) throws DataNotFoundException {
        Document document_ = load(new DocumentLink(document));

        // Merge
        for (int i = 0; i < document_.size(); i++) {
            String name = document_.getName(i);
            if (document.hasValue(name)) {
                document.setValue(name, document_.getValue(i));
            } else {
                try {
                    // A DuplicateValueException is swallowed, leaving that field as it was.
                    document.addValue(name, document_.getValue(i), document_.isKey(i));
                } catch (DuplicateValueException ex1) {}
            }
        }


        // After the merge the document matches the stored row, so it is marked unchanged and
        // SAVED.
        document.setUnchanged();
        document.setState(Document.SAVED);

    }

    /**
     * The duplicate-key check happens inside the table's insert, which throws
     * DuplicateKeyException when a row with an equal link already exists.
     */
    public void insert(Document document) throws DuplicateKeyException, DatastoreException, IOException {
        FixedLengthDatabaseTable table = (FixedLengthDatabaseTable)allTables.get(document.getType());
        if (table == null) {
            throw new DataNotFoundException(document, new LocalizedString("Error", "Unknown document type '$0' (Template wrong or missing?)", document.getType()));
        }
        table.insert(document);
        document.setUnchanged();
        document.setState(Document.SAVED);
    }

    public void update(Document document) throws DataNotFoundException, DatastoreException, IOException {
        FixedLengthDatabaseTable table = (FixedLengthDatabaseTable)allTables.get(document.getType());
        if (table == null) {
            throw new DataNotFoundException(document, new LocalizedString("Error", "Unknown document type '$0' (Template wrong or missing?)", document.getType()));
        }

        // The table updates by deleting and re-inserting, so a missing row fails in delete before
        // any new row is written.
        table.update(document);
        document.setUnchanged();
        document.setState(Document.SAVED);
    }

    public void delete(Document document) throws DataNotFoundException, DatastoreException, IOException {
        FixedLengthDatabaseTable table = (FixedLengthDatabaseTable)allTables.get(document.getType());
        if (table == null) {
            throw new DataNotFoundException(document, new LocalizedString("Error", "Unknown document type '$0' (Template wrong or missing?)", document.getType()));
        }

        table.delete(document);
        document.setUnchanged();
        // Even after removal the document is marked SAVED, as in the other write methods.
        document.setState(Document.SAVED);
    }

    /**
     * Inserts without checking whether the data already exists in the table.
     */
    public void insertWithoutCheck(Document document) throws DuplicateKeyException, DatastoreException, IOException {
        FixedLengthDatabaseTable table = (FixedLengthDatabaseTable)allTables.get(document.getType());
        if (table == null) {
            throw new DataNotFoundException(document, new LocalizedString("Error", "Unknown document type '$0' (Template wrong or missing?)", document.getType()));
        }

        // No duplicate lookup is made, so two rows with the same key can end up in the file.
        table.insertUnchecked(document);
        document.setUnchanged();
        document.setState(Document.SAVED);
    }




}
