/*
 * Presents one collection field of a document as a flat list of rows that can be filtered, sorted,
 * expanded into child rows, selected, summed, added to and deleted from. Most changes edit the
 * document's collection first and then rebuild through sync. Sync refills the FilteredList from
 * the collection, carries selections over, appends blank new-row documents and resizes the
 * scroller. Expansion is kept as a set of entry paths, so it survives these rebuilds. In the
 * EditorGrid style, originalData keeps a snapshot of each row's column values and change state,
 * which beforeSave uses to undo change states whose values did not really change.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ExpressionOperator;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.ListEntryPath;
import com.cyteto.v20.gui.cgi.list.util.ListUtils;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.Scroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandardListModel extends AbstractListModel {

    /**
     * Visible rows in display order, including expanded children and new rows; rebuilt by sync and
     * narrowed by quickSearch.
     */
    protected FilteredList data;

    /**
     * EditorGrid only: one map per original index, holding the row document's column values plus
     * an originalChangeState entry with its change-state ordinal; filled in addImpl and compared
     * in resetUnrealChanges.
     */
    protected List<Map<String, Value>> originalData;

    /**
     * Expansion is stored by path rather than by entry object because every sync creates new entry
     * objects.
     */
    protected Set<ListEntryPath> expanded = new HashSet<ListEntryPath>();

    /**
     * Non-null only during the sync inside expand; direct children of this entry are then expanded
     * too, matched by equals on their parent.
     */
    protected ListEntry forceExpand;

    /**
     * Lazily filled per-column totals; set back to null at the start of every sync.
     */
    protected Map<ListColumn, ListCell> sums;

    public StandardListModel(
            Application application,
            ListConfig config,
            FieldProperties fieldProperties,
            ColumnConfig columnConfig,
            Document document,
            int fieldIndex,
            boolean dropDown,
            ValueFormat valueFormat,
            String stateId,
            MultiSelectPane multiSelect,
            NewDocumentCreator newDocumentCreator,
            ListStyle listStyle)
    {
        super(
                application,
                config,
                fieldProperties,
                columnConfig,
                document,
                fieldIndex,
                dropDown,
                valueFormat,
                stateId,
                multiSelect,
                newDocumentCreator,
                listStyle);

        // In sync(Document), a null data field marks the first build, which takes row selection
        // from the collection's own select bits.
        sync();

    }

    /**
     * Walks the iterator up to the position, so each call takes time linear in the index; getSum
     * calls it once per row. A negative index, or one at or past size, ends in
     * ArrayIndexOutOfBoundsException.
     */
    public ListEntry get( int index ) {
        int i = 0;
        for( ListEntry entry : data ) {
            if( index == i ) return entry;
            i++;
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    public boolean entriesExist() {
        return data.size() > 0;
    }



    /**
     * Removes the rows of the given entries from the document collection by original index, then
     * rebuilds. Indexes at or past the collection size are dropped; new rows, whose indexes
     * continue after the collection, are among these and reappear on the next sync.
     */
    public void remove(List<ListEntry> entries ) {

        ValueList collection = document.collectionValue( fieldIndex );
        int size = collection.size();

        List<Integer> removedIndexes = new ArrayList<Integer>();

        for( ListEntry entry : entries ) {
            int originalIndex = entry.getOriginalIndex();
            if ( originalIndex < size )
                removedIndexes.add( originalIndex );
        }

        // The same index list is applied to originalData so that, in EditorGrid mode, its
        // snapshots stay aligned with the collection.
        CollectionUtils.remove( collection, removedIndexes );
        if ( listStyle == ListStyle.EditorGrid )
            CollectionUtils.remove( originalData, removedIndexes );
        sync();
        if ( document != null ) {
            document.notifyChange( document.getName( fieldIndex ) );
            document.touch();
        }
    }



    /**
     * As in the list version, an index at or past the collection size is skipped.
     */
    public void remove( ListEntry entry ) {
        ValueList collection = document.collectionValue( fieldIndex );
        if ( entry.getOriginalIndex() < collection.size() ) {
            collection.remove( entry.getOriginalIndex() );
            // Drops the same index from originalData to keep the snapshots aligned with the
            // collection.
            if ( listStyle == ListStyle.EditorGrid )
                originalData.remove( entry.getOriginalIndex() );
        }
        sync();
        if ( document != null ) {
            document.notifyChange( document.getName( fieldIndex ) );
            document.touch();
        }
    }



    public int size() {
        return data.size();
    }

    public int getInvisibleCount() {
        return data.getInvisibleCount();
    }

    /**
     * The config is kept so that the next sync rebuilds with the same sort.
     */
    public void sort( ColumnConfig columnConfig ) {
        data.sort( columnConfig );
        this.columnConfig = columnConfig;
    }

    /**
     * Creates the scroller on first use from the config's scroll amount and increase; later calls
     * only set its size to the current row count.
     */
    private void syncScroller() {
        if ( scroller == null )
            scroller = new Scroller( size(), config.getScrollAmount(), config.getScrollIncrease() );
        else {
            scroller.setSize( size() );
        }
    }

    /**
     * Collects the value of every non-null row, children and new rows included, into a new
     * ValueList in display order.
     */
    private ValueList toCollection() {

        Iterator<ListEntry> i = data.iterator();
        ValueList c = new ValueList();
        while( i.hasNext() ) {

            ListEntry entry = i.next();

            if ( entry != null ) {

                c.add( entry.getValue() );

            }
        }

        return c;

    }



    /**
     * Delegates to ListUtils with the values currently listed and the application clipboard.
     */
    @Override
    public boolean anyPastable( Application application ) {

        ValueList clipboard = application.getClipboard();

        ValueList values = toCollection();

        if ( values == null )
            return false;

        return ListUtils.anyPastable( application, values, document, fieldIndex, fieldProperties, clipboard );

    }



    public boolean getExpandable( ListEntry entry ) {
        return entry instanceof DocumentBasedListEntry || entry instanceof ChildrenListEntry;
    }



    public boolean getExpanded( ListEntry entry ) {
        return expanded.contains( entry.getPath() );
    }



    /**
     * A top-level entry has a path of length 1 and so indent 0; each level of nesting adds one.
     */
    public int getIndent( ListEntry entry ) {
        return entry.getPath().size() - 1;
    }



    /**
     * Only this entry's path is removed; paths of its descendants stay in expanded, so they open
     * again when it is re-expanded.
     */
    public void collapse( ListEntry entry ) {
        expanded.remove( entry.getPath() );
        sync();
    }



    /**
     * Only rows listed before the rebuild are visited, so children that appear through this call
     * stay closed; each call opens one more level. Existence-only rows are left closed.
     */
    public void expandAll() {

        Iterator<ListEntry> it = data.iterator();
        while( it.hasNext() ) {
            ListEntry entry = it.next();
            if ( !entry.isExistenceOnly() )
                expanded.add( entry.getPath() );
        }

        sync();

    }


    /**
     * Rows not currently listed, such as descendants of closed rows, keep their paths in expanded.
     */
    public void collapseAll() {

        Iterator<ListEntry> it = data.iterator();
        while( it.hasNext() ) {
            ListEntry entry = it.next();
            expanded.remove( entry.getPath() );
        }

        sync();

    }



    /**
     * Totals are computed on the first call after a sync and then served from sums. A row counts
     * when the config sums new rows, or when it has a document whose change state is persistent;
     * plain value rows have no document, so they count only in the first case.
     */
    public ListCell getSum( ListColumn column ) {

        if ( sums == null ) {

            sums = new HashMap<ListColumn, ListCell>();

            for( int i = 0; i < size(); i++ ) {

                ListEntry entry = get( i );

                if ( config.getSumNewRows()
                        || entry.getDocument() != null && entry.getDocument().getChangeState().isPersistent() )
                    addToSums( entry );

            }

        }

        return sums.get( column );

    }

    /**
     * For each column with a sum, the first counted row's cell is cloned as the running total and
     * later rows are added to it with ADD. Example: rows of 2, 3 and 5 give a clone of 2, then 5,
     * then 10. Once the total cell is access-denied, later rows leave it unchanged.
     */
    private void addToSums( ListEntry entry ) {

        if ( columnConfig.hasSumColumn() ) {
            Iterator<ListColumn> i = columnConfig.getColumns().iterator();
            while( i.hasNext() ) {
                ListColumn listColumn = i.next();
                if ( listColumn.hasSum() ) {
                    ListCell cell = entry.getListCell( listColumn );
                    ListCell sumCell = sums.get( listColumn );
                    if ( sumCell == null ) {
                        // Clone cell
                        sumCell = cell.cloneCell();
                        sums.put( listColumn, sumCell );
                    }
                    else {
                        if ( sumCell.isAccessDenied() ) {
                            // OK, do nothing.
                        }
                        else {
                            Value value = sumCell.getValue();
                            value.apply( ExpressionOperator.ADD, cell.getValue() );
                        }
                    }
                }
            }
        }

    }



    /**
     * Empties the rows and the grid snapshots; the document collection is not touched.
     */
    public void clear() {
        data.clear();
        originalData.clear();
    }



    /**
     * Shows every row again and updates the scroller to the new count.
     */
    public void removeFilter() {
        data.removeFilter();
        syncScroller();
    }



    /**
     * A filter counts as active only while it hides at least one row.
     */
    public boolean hasFilter() {
        return data.getInvisibleCount() > 0;
    }



    /**
     * Collects the distinct document types of all non-null document-link rows.
     */
    public Set<String> getDocumentTypes() {

        Set<String> documentTypes = new HashSet<String>();

        for( ListEntry entry : data ) {

            Value value = entry.getValue();
            if ( !value.isNull() && value.getType() == Value.DOCUMENT_LINK )
                documentTypes.add( value.documentLinkValue().getType() );

        }

        return documentTypes;

    }

    @Override
    public void clearQuicksearch() {
        // Forgets the last search text and shows all rows again.
        lastQuicksearch = null;
        data.removeFilter();
    }

    /**
     * Builds a new collection in which each link whose document checkDocument returns is replaced
     * by that document. Values without a link, and links whose document is not at hand, are kept
     * as they are; the result is written back with setValue.
     */
    public void fixDocumentLinks() {

        ValueList list = this.document.collectionValue( fieldIndex );
        ValueList newList = new ValueList();

        for( Value value : list ) {

            DocumentLink documentLink = value.documentLinkValue();
            if ( documentLink == null ) {
                newList.add( value );
            } else {
                // This local shadows the field, which is why the surrounding method uses
                // this.document.
                Document document = documentLink.checkDocument();
                if ( document == null )
                    newList.add( value );
                else
                    newList.add( document );
            }


        }

        this.document.setValue( fieldIndex, newList );

    }



    /**
     * Does nothing when the list has not been built yet.
     */
    public void clearCache() {

        if ( data != null ) {
            for( ListEntry entry : data.getEntries() ) {
                entry.clearCache();
            }
        }

    }


    /**
     * Builds an entry for the value at the next collection index and lets DocumentUtils.checkAdd
     * decide. The value is appended only on OK, and the entry records its new position as root
     * index. The document is marked as changed whatever the return code.
     */
    public com.cyteto.v20.document.util.CollectionReturnCode add( Value value ) {

        ListEntry entry = createEntry( value, document.collectionValue( fieldIndex ).size() );

        CollectionReturnCode returnCode = com.cyteto.v20.document.util.DocumentUtils.checkAdd(
                document.collectionValue( fieldIndex ),
                document,
                fieldIndex,
                entry.getValue(),
                false,
                fieldProperties );

        if ( returnCode == CollectionReturnCode.OK ) {

            ValueList values = document.collectionValue( fieldIndex );
            values.add( entry.getValue() );
            entry.setRootCollectionIndex( values.size() - 1 );

        }

        if ( document != null )
            document.setChangeState( document.getChangeState().wasChanged() );

        return returnCode;

    }



    /**
     * Returns null for a null value, or for a document link that yields no DocumentLink. When the
     * linked document is at hand, the entry wraps it; otherwise the entry wraps the link and is
     * resolved at once if the config asks for early resolve. Other values become ValueListEntry
     * rows formatted with valueFormat.
     */
    private ListEntry createEntry( Value value, int originalIndex ) {

        if ( value == null )
            return null;

        ListEntry entry;

        if ( value.getType() == Value.DOCUMENT_LINK ) {

            // Document, nur die ID ist vorhanden

            DocumentLink link = value.documentLinkValue();

            if ( link == null )
                return null;

            Document currentDocument = link.checkDocument();
            if (currentDocument != null) {
                entry = new DocumentListEntry( this, value, currentDocument, originalIndex );
            } else {

                entry = new DocumentListEntry( this, value, originalIndex );
                if ( config.getEarlyResolve() ) {
                    entry.resolve( false );
                }

                if ( !entry.isBrokenLink() && entry.getDocument() != null ) {
                    value.setValue( new DocumentLink( entry.getDocument() ) );
                }

            }
            // Writes the link read at the start back into the value.
            value.setValue( link );

        } else {

            // Simple Value
            entry = new ValueListEntry( this, value, originalIndex, valueFormat );

        }

        return entry;

    }

    /**
     * Selects exactly the given rows in the collection by original index and hands over to
     * deleteImpl, which removes them and may also delete their documents. In EditorGrid mode, the
     * matching originalData maps are then dropped. Returns deleteImpl's message, or null.
     */
    public LocalizedString delete( List<ListEntry> selectedEntries ) throws ApplicationException
    {

        ValueList collection = document.collectionValue( fieldIndex );

        List<Integer> removedIndexes = new ArrayList<Integer>();

        // Indexes are gathered before deleteImpl shrinks the collection, because the size check
        // needs the original size.
        if ( listStyle == ListStyle.EditorGrid ) {

            int size = collection.size();

            for( ListEntry entry : selectedEntries )
            {
                int originalIndex = entry.getOriginalIndex();
                if ( originalIndex < size )
                    removedIndexes.add( originalIndex );
            }
        }

        // Clears earlier select bits so that only the given entries are removed.
        collection.selectAll( false );

        Iterator<ListEntry> i = selectedEntries.iterator();
        while( i.hasNext() ) {
            collection.select( i.next().getOriginalIndex(), true );
        }

        LocalizedString message = deleteImpl( application, collection, document, fieldIndex,
                config.getDeleteDocuments() );

        if ( listStyle == ListStyle.EditorGrid )
            CollectionUtils.remove( originalData, removedIndexes );

        sync();

        if ( message != null || listStyle != ListStyle.EditorGrid ) {
            // with a grid, the document state is only changed if a message was returned
            if ( document != null )
                document.setChangeState( document.getChangeState().wasChanged() );
        }

        return message;

    }


    /**
     * Carries selection over with a key made of root index and entry, so a row stays selected only
     * if the rebuilt entry at that index equals the old one. On the first build, select bits come
     * from the collection instead.
     */
    public void sync( Document newDocument ) {

        // Any rebuild invalidates the cached totals; getSum recomputes them.
        sums = null;

        // (1) Selektionen erfassen

        boolean loadSelectBitFromDocument = false;

        Set<com.cyteto.v20.util.SimpleCompoundKey> selected = new HashSet<com.cyteto.v20.util.SimpleCompoundKey>();
        if ( data != null ) {

            Iterator<ListEntry> iterator = data.iterator();

            while( iterator.hasNext() ) {
                ListEntry entry = iterator.next();
                if ( entry.getSelected() ) {
                    int index = entry.getRootCollectionIndex();
                    selected.add( new com.cyteto.v20.util.SimpleCompoundKey( new Integer( index ), entry ) );

                }
            }

        }
        else {
            // first time synced
            loadSelectBitFromDocument = true;
        }

        // (2) neues Dokument ggf. übernehmen

        if ( newDocument != null ) {
            document = newDocument;
        }

        ValueList collection = document.collectionValue( fieldIndex );

        if ( data == null ) {
            data = new FilteredList( columnConfig );
            originalData = new ArrayList();
        }
        else {
            data.clear();
            data.sort( columnConfig );
        }

        // (3) neue Daten füllen

        int index = 0;

        // When no snapshots exist yet, the new rows appended below also get fresh snapshots.
        boolean initializeNewOriginalData = originalData.isEmpty();

        for( int i = 0; i < collection.size(); i++ ) {

            boolean initializeOriginalData = false;

            Value value = collection.get( i );

            // For EditorGrid rows, decides whether this row's snapshot must be retaken. If the
            // document is loaded and Saved and a snapshot exists at this index, the old snapshot
            // is removed and retaken. If no snapshot exists yet at this index, or the document
            // cannot be loaded, a snapshot is taken. A discarded snapshot that recorded a state
            // other than Saved also forces new-row snapshots to be retaken.
            if ( listStyle == ListStyle.EditorGrid && J.notNull( value ) )
            {

                Document currentDoc =
                    value.documentLinkValue().checkDocument();

                if ( currentDoc == null )
                {
                    try
                    {
                        // Falls back to loading through the application; any failure leaves
                        // currentDoc null, which still leads to a new snapshot below.
                        currentDoc = application
                            .getDocument( value.documentLinkValue() );
                    }
                    catch( Exception e )
                    {
                        /* Document could not be loaded */
                    }
                }
                if ( currentDoc != null )
                {
                    if ( originalData.size() > i )
                    {
                        if ( currentDoc.getChangeState()
                            .equals( ChangeState.Saved ) )
                        {
                            Map<String, Value> originalValues = originalData
                                .get( i );
                            if ( originalValues != null )
                            {
                                // addImpl inserts the replacement at the same original index, so
                                // the list stays aligned.
                                originalData.remove( i );
                                initializeOriginalData = true;
                                Value originalChangeState =
                                    originalValues.get( "originalChangeState" );
                                if ( originalChangeState != null
                                        && originalChangeState.intValue() != ChangeState.Saved
                                            .ordinal() )
                                {
                                    initializeNewOriginalData = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        initializeOriginalData = true;
                    }
                } else
                {
                    initializeOriginalData = true;
                }

            }

            // Only the first build reads the collection's select bit; later builds rely on the
            // keys gathered above.
            boolean selectedRow = loadSelectBitFromDocument && collection.isSelected( i );

            fillUp( value, index, selected, selectedRow, initializeOriginalData );

            index++;

        }

        // New rows

        boolean showNewRows = newDocumentCreator != null;

        // Blank rows are also held back for a document that is not yet persistent when the config
        // disables them in that case.
        if ( document.getChangeState().notPersistent() && config.getDisableIfNotPersistent() )
            showNewRows = false;

        if ( showNewRows ) {

            // Each new row gets a fresh document marked unchanged and untouched, so a blank row
            // does not show as modified. Its index continues after the collection, and it never
            // starts out selected.
            for( int i = 0; i < config.getNewRows(); i++ ) {

                Document newRowDocument = null;
                newRowDocument = newDocumentCreator.createNewDocument();
                if ( newRowDocument != null ) {
                    newRowDocument.setUnchanged();
                    newRowDocument.setUntouched();
                    Value value = new Value( newRowDocument );

                    if ( listStyle == ListStyle.EditorGrid )
                    {
                        // A stored new-row snapshot at this index is discarded and retaken only
                        // when initializeNewOriginalData is set; if none is stored there yet, one
                        // is taken.
                        if ( originalData.size() > index )
                        {
                            if ( initializeNewOriginalData )
                            {
                                originalData.remove( index );
                            }
                        } else
                        {
                            initializeNewOriginalData = true;
                        }
                    }

                    fillUp( value, index, selected, false, initializeNewOriginalData );

                    index++;

                }
            }

        }

        syncScroller();

    }



    /**
     * Adds a top-level row and its expanded children at root index i, then restores its selection.
     * With selectedRow set, the key is added first, which is how the first build selects rows from
     * the document.
     */
    private void fillUp( Value value, int i, Set<com.cyteto.v20.util.SimpleCompoundKey> selected, boolean selectedRow,
            boolean initializeOriginalData) {

        ListEntry entry = createEntry( value, i );
        if ( entry != null ) {
            entry.setRootCollectionIndex( i );
            addImpl( entry, null, 0, initializeOriginalData );

            com.cyteto.v20.util.SimpleCompoundKey key = new com.cyteto.v20.util.SimpleCompoundKey( new Integer( i ), entry );
            if ( selectedRow )
                selected.add( key );

            if ( selected.contains( key ) ) {
                // For rows inside the collection, this also writes the select bit back into the
                // collection.
                setSelectedImpl( entry, true );
            }
        }

    }


    /**
     * Appends the entry and then, depth first, its children when its path is expanded or
     * forceExpand applies, so children directly follow their parent. In EditorGrid mode with
     * initializeOriginalData set, it first snapshots each column field the row document has, plus
     * its change-state ordinal; a row without a document gets an empty map.
     */
    private void addImpl( ListEntry entry, ListEntry parent, int childIndex, boolean initializeOriginalData ) {

        entry.setParent( parent );
        entry.setChildIndex( childIndex );
        data.add( entry );

        if ( listStyle == ListStyle.EditorGrid && initializeOriginalData )
        {
            Map<String, Value> originalValues = new HashMap<String, Value>();
            Document currentDoc = entry.getDocument();
            if ( currentDoc != null )
            {
                for( ListColumn column : columnConfig.getColumns() )
                {
                    if ( currentDoc.hasValue( column.getField() ) )
                        originalValues.put( column.getField(), new Value(
                            currentDoc.getValue( column.getField() ) ) );
                }
                originalValues.put( "originalChangeState",
                    new Value( currentDoc.getChangeState().ordinal() ) );
            }
            // Inserting at the original index replaces, in place, a snapshot that sync just
            // removed; past the end the map is appended.
            if ( originalData.size() <= entry.getOriginalIndex() )
            {
                originalData.add( originalValues );
            }
            else
            {
                originalData.add( entry.getOriginalIndex(), originalValues );
            }
        }

        if ( getExpanded( entry ) || forceExpand(entry) ) {
            int index = 0;
            Iterator<ListEntry> i = entry.getChildren().iterator();
            while( i.hasNext() ) {
                ListEntry child = i.next();
                addImpl( child, entry, index++, initializeOriginalData );
            }
        }

    }

    /**
     * Besides returning true for a direct child of forceExpand, it records that child's path, so
     * the child stays expanded on later rebuilds.
     */
    private boolean forceExpand( ListEntry entry ) {
        if ( forceExpand == null )
            return false;

        ListEntry parent = entry.getParent();
        if ( parent == null )
            return false;
        if ( parent.equals( forceExpand ) ) {

            expanded.add( entry.getPath() );
            return true;
        }

        return false;

    }

    /**
     * Removes every selected value from the collection. With deleteDocuments set, it also loads
     * each selected linked document, saves the owning document and then deletes the loaded ones.
     * Load and delete failures from DatastoreException or AccessException are counted together.
     * The message reports that count, or that saving or deleting threw some other exception, and
     * is null when nothing failed.
     */
    public static LocalizedString deleteImpl( Application application, ValueList collection, Document document,
            int fieldIndex, boolean deleteDocuments )
            throws ApplicationException
    {

        LocalizedString result = null;

        int accessExceptions = 0;
        int dataNotFoundExceptions = 0;

        ValueList toBeDeleted = null;

        if ( collection.getSelectedCount() > 0 ) {
            for( int i = 0; i < collection.size(); i++ ) {
                if ( collection.isSelected( i ) ) {
                    if ( deleteDocuments ) {
                        Value value = collection.get( i );
                        if ( value.getType() == Value.DOCUMENT_LINK && !value.isNull() ) {
                            Document currentDocument = null;
                            try {
                                currentDocument = application.getDocument( value.documentLinkValue() );
                            } catch (DatastoreException ex) {
                                dataNotFoundExceptions++;
                            } catch (AccessException ex) {
                                accessExceptions++;
                            }
                            if ( currentDocument != null ) {
                                if ( toBeDeleted == null )
                                    toBeDeleted = new ValueList( application );
                                toBeDeleted.add( new Value( new DocumentLink( currentDocument ) ) );
                            }
                        }
                    }
                    // Stepping i back makes the loop look next at the value that moved into this
                    // position after the removal.
                    collection.remove( i );
                    i--;
                }
            }
        }

        if ( deleteDocuments && toBeDeleted != null ) {
            try {
                // The owning document is saved before any linked document is deleted; if saving
                // throws, none is deleted.
                document.save( true );
                for( int i = 0; i < toBeDeleted.size(); i++ ) {
                    Document currentDocument = toBeDeleted.get( i ).documentLinkValue().checkDocument();
                    try {
                        currentDocument.delete( ArchiveManagerContainer.DEFAULT );
                    } catch (DatastoreException ex) {
                        dataNotFoundExceptions++;
                    } catch (AccessException ex) {
                        accessExceptions++;
                    }
                }

                if ( accessExceptions + dataNotFoundExceptions > 0 ) {
                    result = new LocalizedString( "Error",
                            "Number of documents which could not be deleted: $0", ""
                                    + (accessExceptions + dataNotFoundExceptions) );
                }

            } catch (Exception ex) {
                result = new LocalizedString( "Error", "Could not save this document; elements were NOT deleted" );
            }
        } else if ( deleteDocuments && accessExceptions + dataNotFoundExceptions > 0 ) {
            result = new LocalizedString( "Error",
                    "Number of documents which could not be deleted: $0", ""
                            + (accessExceptions + dataNotFoundExceptions) );
        }

        return result;

    }

    /**
     * Adds the path and rebuilds. For a DocumentListEntry, forceExpand stays set during the
     * rebuild, so its direct children are expanded as well; it is cleared afterwards.
     */
    public void expand( ListEntry entry ) {
        expanded.add( entry.getPath() );

        if ( entry instanceof DocumentListEntry )
            forceExpand = entry;
        else
            forceExpand = null;

        sync();

        forceExpand = null;

    }

    /**
     * Without addFilter, any earlier filter is removed first. If no query can be built from the
     * text, all rows are shown. Captions are translated unless the field's AutoTranslate property
     * is present and false.
     */
    public void quickSearch( String quicksearch, boolean addFilter ) {

        lastQuicksearch = quicksearch;
        if ( !addFilter )
            data.removeFilter();

        Query query = ListUtils.createQuickSearchQuery( application, quicksearch );

        if ( query == null ) {
            data.removeFilter();
            syncScroller();
        } else {

            Value autoTranslate = document.getField( fieldIndex ).getProperty( "AutoTranslate" );
            boolean translate = autoTranslate == null || autoTranslate.booleanValue();

            String category = document.getField( fieldIndex ).getCaptionsCategory();

            data.filter( application, query, translate, category );
            syncScroller();
        }

    }

    /**
     * The reset must run first, so that a new row whose edits were undone goes back to New and is
     * not added. Afterwards the document of each row still in NeedInsert is added to the
     * collection.
     */
    public void beforeSave() {

        if ( listStyle == ListStyle.EditorGrid ) {
            resetUnrealChanges();
        }

        ValueList collection = this.document.collectionValue( fieldIndex );

        for( ListEntry entry : data.getEntries() ) {
            Document document = entry.getDocument();
            if ( document != null && document.getChangeState() == ChangeState.NeedInsert ) {
                collection.add( document );
            }
        }
    }

    /**
     * For each row document that needs saving, compares the current column values with the
     * snapshot at its original index; a missing snapshot counts as a change. If no compared column
     * differs, NeedInsert becomes New and NeedUpdate becomes Saved, so reverted edits cause no
     * save. Fields absent from the snapshot or from the document are not compared.
     */
    public void resetUnrealChanges() {
        for( ListEntry entry : data.getEntries() ) {
            Document document = entry.getDocument();
            if ( document != null && document.needSave() ) {
                boolean hasChanged = false;

                Map<String, Value> originalValues = originalData
                    .get( entry.getOriginalIndex() );

                if ( originalValues != null )
                {
                    for( ListColumn column : columnConfig.getColumns() )
                    {
                        Value originalValue = originalValues.get( column.getField() );
                        if ( originalValue != null
                                && document.hasValue( column.getField() ) )
                        {
                            if ( !originalValue.equals( document.getValue( column
                                .getField() ) ) )
                            {
                                hasChanged = true;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    hasChanged = true;
                }

                if ( !hasChanged ) {
                    if ( document.getChangeState()
                        .equals( ChangeState.NeedInsert ) )
                    {
                        document.setChangeState( ChangeState.New );
                    } else if ( document
                        .getChangeState().equals( ChangeState.NeedUpdate ) )
                    {
                        document.setChangeState( ChangeState.Saved );
                    }
                }
            }
        }
    }


    public Iterator<ListEntry> iterator() {
        return data.iterator();
    }

    /**
     * The index is a position among the visible rows, not in the collection.
     */
    public void setSelected( int index, boolean selected ) {
        setSelectedImpl( get( index ), selected );
    }

    /**
     * Rows with root index -1 have no place in the collection, so only the entry's own flag is set
     * for them.
     */
    private void setSelectedImpl( ListEntry entry, boolean selected ) {

        if ( entry != null ) {
            if ( entry.getRootCollectionIndex() != -1 ) {
                ValueList collection = document.collectionValue( fieldIndex );
                collection.select( entry.getRootCollectionIndex(), selected );
            }
            entry.setSelected( selected );
        }

    }

    public boolean getSelected( int i ) {
        return get( i ).getSelected();
    }

}
