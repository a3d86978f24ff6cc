/*
 * Stores documents of one type as fixed-width records in a single file, laid out as an optional
 * header, records separated by the intermediate string, and an optional tail. Each field's
 * position and width come from the template's StartChar and Size properties; getSize gives the
 * record width, getString formats a document into it and getDocument(String) parses it back. In
 * line mode each record ends in a line feed and positions are found by reading lines; otherwise
 * seekEntry computes byte offsets. Lookups scan from the first record comparing document links,
 * and delete rewrites the whole file from an in-memory copy.
 */
package com.cyteto.v20.datastore.text;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FixedLengthDatabaseTable {

    protected RandomAccessFile file;
    /**
     * Kept so the file can be deleted and reopened with a fresh handle after rewrites.
     */
    protected File filePointer;
    protected Application application;
    protected Datastore datastore;
    protected String documentType;
    /**
     * Cached record width; -1 means getSize has not computed it yet.
     */
    protected int size = -1;
    protected String intermediate;
    protected String header;
    protected String tail;
    /**
     * Overlay applied to each formatted record: its non-space characters replace the record's
     * characters at the same index, and it can make the stored record longer than the fields.
     */
    protected String mask;
    /**
     * When true, records end in a line feed, and counting and seeking read lines instead of
     * computing offsets.
     */
    protected boolean useLines;

    public FixedLengthDatabaseTable(Application application, String filename, Datastore datastore, String documentType, String header, String tail, String mask, String intermediate, boolean intermediateIsLine) throws IOException {
        filePointer = new File(filename);
        // Mode "rw" creates the file when it does not exist, so a new type starts with an empty
        // table.
        file = new RandomAccessFile(filePointer, "rw");
        this.application = application;
        this.datastore = datastore;
        this.documentType = documentType;
        this.intermediate = intermediate;
        this.header = header;
        this.tail = tail;
        this.mask = mask;
        this.useLines = intermediateIsLine;
    }

    /**
     * Gets all the data in a query document
     */
    public CollectionDocument getAllData() throws DatastoreException, IOException {

        CollectionDocument result = new CollectionDocumentImpl(application, "");

        // The count is taken before seeking because getDocumentCount moves the file pointer in
        // line mode.
        int entries = getDocumentCount();
        seekEntry(0);
        for (int i = 0; i < entries; i++) {
            // Each getEntry call advances past one record and its separator, so the loop reads the
            // records in file order.
            result.addDocument(getDocument(getEntry()));
        }
        return result;
    }

    /**
     * Returns -1 if entry does not exist.
     */
    public int getDocumentIndex(DocumentLink link) throws DatastoreException, IOException {
        int entries = getDocumentCount();
        seekEntry(0);

        //
        // The searched document
        //
        Document comparisonDocument = link.getDocument();
        // With no document in the link, a blank one of this type is built and its key fields are
        // filled in field order from the link's keys; e.g. the second key field gets
        // link.getKey(1).
        if (comparisonDocument == null) {
            comparisonDocument = application.createDocument(datastore, documentType);
            int keys = 0;
            for (int i = 0; i < comparisonDocument.size(); i++) {
                if (comparisonDocument.isKey(i)) {
                    comparisonDocument.setValue(i, link.getKey(keys++));
                }
            }
        }

        // Formatting and reparsing pads and truncates the values exactly as a stored row would be,
        // so its link compares like the links of rows read from the file.
        comparisonDocument = getDocument(getString(comparisonDocument));
        DocumentLink searchedDocumentLink = new DocumentLink(comparisonDocument);

        // Linear scan; the returned index is the 0-based position of the first matching record.
        for (int i = 0; i < entries; i++) {
            //
            // The document in the current entry
            //
            Document currentDocument = getDocument(getEntry());
            DocumentLink currentDocumentLink = new DocumentLink(currentDocument);
            if (currentDocumentLink.equals(searchedDocumentLink)) {
                return i;
            }
        }
        return -1;
    }

    public Document getDocument(DocumentLink link) throws DataNotFoundException, DatastoreException, IOException {
        int index = getDocumentIndex(link);
        if (index == -1) {
            throw new DataNotFoundException(link);
        }
        // getEntry(int) seeks again because the scan has left the pointer past the match.
        return getDocument(getEntry(index));
    }

    /**
     * Updates an existing document
     */
    public void update(Document document) throws DataNotFoundException, IOException, DatastoreException {
        // Delete rewrites the file without the old row and insert appends the new one, so an
        // updated record moves to the end of the table.
        delete(document);
        insert(document);
    }

    /**
     * Inserts a new document
     */
    public void insert(Document document) throws DatastoreException, DuplicateKeyException, IOException {
        int index = getDocumentIndex(new DocumentLink(document));
        if (index != -1) {
            throw new DuplicateKeyException(document);
        }

        // On an empty file the pointer goes to 0 so insertHeader writes the header; otherwise it
        // goes to the end of the last record, where any tail starts and will be overwritten.
        if (file.length() == 0) {
            file.seek(0);
        } else {
            seekEntry(getDocumentCount());
        }
        insertHeader();
        // No separator is written directly after the header, so the first record has none.
        insertIntermediate();
        file.write(getString(document).getBytes());
        document.setDatastore(datastore);
        document.setState(Document.SAVED);
        insertTail();
        // Closing and reopening leaves a fresh handle positioned at offset 0.
        file.close();
        file = new RandomAccessFile(filePointer, "rw");
    }

    /**
     * Inserts a new document. No checks are made!!
     */
    public void insertUnchecked(Document document) throws DatastoreException, IOException {
        // Unlike insert, this writes no header and keeps the same handle open; delete uses it to
        // append the kept rows to the file it is rebuilding.
        seekEntry(getDocumentCount());
        insertIntermediate();
        file.write(getString(document).getBytes());
        document.setDatastore(datastore);
        document.setState(Document.SAVED);
        insertTail();
    }

    /**
     * Deletes a document
     */
    public void delete(Document document) throws DataNotFoundException, IOException, DatastoreException {
        int index = getDocumentIndex(new DocumentLink(document));
        if (index == -1) {
            throw new DataNotFoundException(document);
        }

        // All rows are read into memory before the file is deleted, since the rewrite works only
        // from that copy.
        CollectionDocument collection = getAllData();
        file.close();
        filePointer.delete();
        file = new RandomAccessFile(filePointer, "rw");
        // The new file's pointer is at 0, so the header is written first.
        insertHeader();

        for (int i = 0; i < collection.getDocumentCount(); i++) {
            if (i != index ) {
                // Each append writes a tail, which the next append overwrites because seekEntry
                // lands where the tail starts.
                insertUnchecked(collection.getDocument(i));
            }
        }
        // When the table held a single row no row is kept, so the tail is written here directly
        // after the header.
        if (collection.getDocumentCount() == 1) {
            insertTail();
        }

        file.close();
        file = new RandomAccessFile(filePointer, "rw");
    }

    public int getDocumentCount() throws IOException {
        long length = file.length();
        if (header != null) {
            length -= header.length();
        }
        if (tail != null) {
            length -= tail.length();
        }

        // Bytes left after removing header and tail lengths decide emptiness; zero or less means
        // no records.
        if (length <= 0) {
            // Table is empty
            return 0;
        }
        // Line mode counts by reading records up to where the tail begins; the "Unexpected end of
        // file" message ends the count, and any other DatastoreException is rethrown as
        // IOException.
        if ( useLines ) {
            length = file.length();
            int tailOffset = 0;
            if (tail != null) {
                tailOffset = tail.length();
            }
            int entryCount = 0;
            seekEntry(0);
            while (file.getFilePointer() < length - tailOffset) {
                try {
                    getEntry();
                    entryCount++;
                } catch (DatastoreException ex) {
                    if ( ex.getMessage() != null && ex.getMessage().equals("Unexpected end of file")) {
                        break;
                    } else {
                        throw new IOException (ex.toString());
                    }
                }
            }
            return entryCount;
        } else {
            // Fixed mode divides the payload by the record width, widened to the mask length if
            // that is longer. With separator width s, n records take n*w+(n-1)*s bytes; e.g. w=10,
            // s=1 and three records give 32 bytes, 32/11 = 2, plus 1 is 3.
            int entrySize = getSize();
            if (mask != null && mask.length() > entrySize) {
                entrySize = mask.length();
            }
            int intermediateSize = 0;
            if ( intermediate != null ) {
                intermediateSize = intermediate.length();
            }
            if ( intermediateSize == 0 ) {
                return (int)(length / entrySize);
            } else {
                return (int)(length / (entrySize + intermediateSize)) + 1;
            }
        }
    }

    /**
     * Returns a document object from the input String
     */
    protected Document getDocument(String line) {
        // A field that starts at or beyond the end of the line gets an empty value, and one cut
        // off by the end gets only the remaining characters; e.g. a 12-character line with
        // StartChar 10 and Size 5 yields substring(10), two characters.
        Document document = application.createDocument(datastore, documentType);
        // Notifications stay off while the fields are filled; the result is marked SAVED because
        // it came from storage.
        document.setNotifyOn(false);
        for (int i = 0; i < document.size(); i++) {
            int startChar = document.getProperty(i, "StartChar").intValue();
            int size = document.getProperty(i, "Size").intValue();
            String value = "";
            if (line.length() > startChar) {
                if (line.length() >= startChar + size) {
                    value = line.substring(startChar, startChar + size);
                } else {
                    value = line.substring(startChar);
                }
            }
            document.setValue(i, value);
        }
        document.setNotifyOn(true);
        document.setState(Document.SAVED);
        return document;
    }

    /**
     * The width is the largest StartChar+Size over all fields, e.g. fields 0/5 and 5/8 give 13.
     * With no fields the result stays -1 and is recomputed on each call.
     */
    public int getSize() {
        if (size != -1) {
            return size;
        }
        Document document = application.createDocument(datastore, documentType);
        for (int i = 0; i < document.size(); i++) {
            int last = document.getProperty(i, "StartChar").intValue() + document.getProperty(i, "Size").intValue();
            if (last > size) {
                size = last;
            }
        }
        return size;
    }

    /**
     * Starts from a space-filled array of the record width, one longer in line mode, and writes
     * each field's value at StartChar, truncated to Size or padded with spaces; e.g. "AB" at start
     * 3 with size 4 fills positions 3 to 6 with A, B, space, space.
     */
    public String getString(Document document) {
        int size = getSize();

        if (useLines) {
            // Add one character for the line feed
            size ++;
        }

        char[] result = new char[size];
        for (int i = 0; i < result.length; i++) {
            result[i] = ' ';
        }
        for (int i = 0; i < document.size(); i++) {
            char[] value = document.stringValue(i).toCharArray();
            int start = document.getProperty(i, "StartChar").intValue();
            int maxSize = document.getProperty(i, "Size").intValue();
            for (int j = 0; j < maxSize; j++) {
                char keyChar = ' ';
                if (value.length > j) {
                    keyChar = value[j];
                }
                result[start + j] = keyChar;
            }
        }

        if (useLines) {
            // Insert line feed
            result[result.length - 1] = '\n';
        }

        // Without a mask the padded record is returned as is; otherwise the result grows to the
        // mask length and each non-space mask character overrides the character at that index.
        if (mask == null) {
            return new String(result);
        }
        if (mask.length() > size) {
            size = mask.length();
        }
        char[] maskedResult = new char[size];
        for (int i = 0; i < maskedResult.length; i++) {
            if (i < result.length) {
                maskedResult[i] = result[i];
            }
            if (i < mask.length()) {
                char maskChar = mask.charAt(i);
                if (maskChar != ' ') {
                    maskedResult[i] = maskChar;
                }
            }
        }
        return new String(maskedResult);
    }

    /**
     * Positions the file pointer after record index-1, before the separator that precedes record
     * index (where insert appends; getEntry(int) skips the separator). In fixed mode the offset is
     * header + (index-1) separators + index widths, for example header 4, width 10, separator 1,
     * index 3 gives 4+2+30=36.
     */
    public void seekEntry(int index) throws IOException {
        int headerSize = 0;
        if (header != null) {
            headerSize = header.length();
        }
        int size = getSize();
        if (index == 0) {
            file.seek(headerSize);
        } else {

            if ( useLines ) {
                // Lines are of variable length (line feed)
                file.seek(headerSize);
                for ( int i = 0; i < index; i++ ) {
                    try {
                        getEntry();
                    } catch (DatastoreException ex) {
                        throw new IOException( ex.getMessage() );
                    }
                }
            } else {
                if (mask != null && mask.length() > size) {
                    size = mask.length();
                }

                int intermediateSize = 0;
                if (index > 0 && intermediate != null) {
                    intermediateSize = (index - 1) * intermediate.length();
                }
                file.seek(headerSize + intermediateSize + index * size);
            }
        }
    }

    /**
     * Reads one record at the current pointer and leaves the pointer at the start of the next,
     * skipping mask overflow bytes and the separator. In line mode readLine drops the line feed,
     * and a line shorter than the record width counts as end of file.
     */
    public String getEntry() throws DatastoreException, IOException {
        int size = getSize();
        byte[] bytes = new byte[size];
        if ( useLines ) {
            String line = readLine();
            if ( line == null || line.length() < size ) {
                // getDocumentCount compares the exception message with this text to stop counting.
                throw new DatastoreException( new LocalizedString ("Error", "Unexpected end of file") );
            }
            bytes = line.getBytes();
        } else {
            if ( file.read(bytes) != size ) {
                throw new DatastoreException( new LocalizedString ("Error", "Unexpected end of file") );
            }
        }
        // Fixed-mode records are padded out to the mask length, so the bytes past the field width
        // are skipped.
        if (!useLines && mask != null && mask.length() > size) {
            file.skipBytes(mask.length() - size);
        }
        if (intermediate != null) {
            file.skipBytes(intermediate.length());
        }
        return new String(bytes);
    }

    public String getEntry(int index) throws DatastoreException, IOException {
        seekEntry(index);
        // seekEntry stops before the separator that precedes the record, so fixed mode skips it
        // here; record 0 has no separator in front of it.
        if (!useLines && index > 0 && intermediate != null) {
            file.skipBytes(intermediate.length());
        }
        return getEntry();
    }

    public void insertHeader() throws IOException {
        // The header is written only at offset 0, so on a non-empty file this does nothing.
        if (file.getFilePointer() == 0) {
            if (header != null) {
                file.write(header.getBytes());
            }
        }
    }

    public void insertTail() throws IOException {
        if (tail != null) {
            file.write(tail.getBytes());
        }
    }

    public void insertIntermediate() throws IOException {
        int headerSize = 0;
        if (header != null) {
            headerSize = header.length();
        }
        // Without a header, headerSize is 0, so nothing is written at the very start of the file
        // either.
        if (file.getFilePointer() != headerSize && intermediate != null) {
            file.write(intermediate.getBytes());
        }
    }


    public String readLine() throws IOException {
        // RandomAccessFile.readLine maps each byte to one char, stops at \n, \r or \r\n, and
        // returns null at end of file.
        return file.readLine();
    }


}
