/*
 * Base list model for a collection shown in a CGI list. It holds the list configuration, the
 * owning document and field index, the paging scroller, the multi-select pane and the style. On
 * top of abstract storage operations (add, sync, iteration, size, sums, expansion) it builds
 * shared behaviour: paste routes each value through add, runs sync when needed, then notifies and
 * touches the owning document. getMenu combines the configured buttons, the field's enabled state
 * and whether entries exist to build the actions menu. getScrolledEntries cuts the paging window
 * out of a full iteration. A static helper removes selected entries and can also delete the
 * documents they link to.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentAcl;
import com.cyteto.v20.document.access.ShowNewKey;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.gui.dropmenu.impl.SimpleDropMenuModel;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractListModel implements ListModel, DocumentAcl {

    protected Application application;

    protected FieldProperties fieldProperties;
    protected ColumnConfig columnConfig;
    protected ListConfig config;
    protected ListStyle listStyle;

    /**
     * Owning document of the listed field. It may be null, and then getTitle, getEnabled,
     * getField, describe, paste and the New menu entry each fall back to field-free behaviour.
     */
    protected Document document;
    /**
     * Position of the listed field in document, passed to getName, getCaption, isEnabled and
     * getField.
     */
    protected int fieldIndex;

    /**
     * Paging window read by getScrolledEntries, isIncreased and allOnDisplay. This class never
     * assigns it, so it must be set before those methods are called.
     */
    protected Scroller scroller;

    /**
     * Lazy cache for the report-maker check. It is null until first computed, and after that both
     * getReportMakerAvailable overloads share it.
     */
    protected Boolean reportMakerAvailable;

    protected ListEntry forceExpand;

    protected boolean dropDown;
    protected ValueFormat valueFormat;

    protected String stateId;
    protected MultiSelectPane multiSelect;

    // Helpers for quicksearch
    protected String lastQuicksearch;

    protected NewDocumentCreator newDocumentCreator;

    /**
     * Stores each argument in its field as given. The scroller and lastQuicksearch stay null, and
     * the report check stays uncomputed.
     */
    public AbstractListModel(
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
            ListStyle listStyle ) {
        this.application = application;
        this.config = config;
        this.fieldProperties = fieldProperties;
        this.columnConfig = columnConfig;
        this.document = document;
        this.fieldIndex = fieldIndex;
        this.dropDown = dropDown;
        this.valueFormat = valueFormat;
        this.stateId = stateId;
        this.multiSelect = multiSelect;
        this.newDocumentCreator = newDocumentCreator;
        this.listStyle = listStyle;
    }

    @Override
    public abstract ListEntry get( int row );

    @Override
    public ColumnConfig getColumnConfig() {
        return columnConfig;
    }

    @Override
    public ListConfig getConfig() {
        return config;
    }

    @Override
    public abstract boolean entriesExist();

    @Override
    public boolean isIncreased() {
        // True when the visible window holds more entries than one scroll step. For example, with
        // a step of 20 and 25 entries in the window, the result is true.
        return getScrolledEntries().size() > scroller.getScrollIncrease();
    }

    @Override
    public CollectionReturnCode paste( java.util.List<Value> values ) {
        return paste( values.iterator() );
    }

    @Override
    public CollectionReturnCode paste( Iterator<Value> values ) {
        CollectionReturnCode returnCode = CollectionReturnCode.OK;
        boolean needSync = false;
        while( values.hasNext() ) {
            Value value = values.next();
            CollectionReturnCode currentCode = add( value );
            // Only the first failure code is kept as the result. needSync is set for every value
            // except the one that becomes that first failure. So with OK then a failure, the
            // result is that failure and sync runs. With a single failing value, the result is
            // that code and sync is skipped.
            if( ( currentCode != CollectionReturnCode.OK ) && ( returnCode == CollectionReturnCode.OK ) ) {
                returnCode = currentCode;
            } else {
                needSync = true;
            }
        }
        if( needSync ) {
            sync();
        }
        // The document is notified and touched whenever it exists, even if the iterator was empty
        // and nothing was added.
        if( document != null ) {
            document.notifyChange( document.getName( fieldIndex ) );
            document.touch();
        }

        return returnCode;
    }

    /**
     * Uses the clipboard of the application passed in, not the model's own application. The
     * no-argument overload uses the model's own.
     */
    @Override
    public CollectionReturnCode pasteFromClipboard( Application application ) {
        return paste( application.getClipboard().iterator() );
    }

    @Override
    public abstract void remove( List<ListEntry> entries );

    @Override
    public abstract void remove( ListEntry entry );

    @Override
    public void setConfig( ListConfig config ) {
        this.config = config;
    }

    @Override
    public abstract int size();

    @Override
    public abstract int getInvisibleCount();

    @Override
    public abstract void sort( ColumnConfig columnConfig );

    @Override
    public void sync() {
        // Delegates with a null document to the abstract sync(Document).
        sync( null );
    }

    @Override
    public Scroller getScroller() {
        return scroller;
    }

    @Override
    public abstract void setSelected( int index, boolean selected );

    @Override
    public boolean getReportMakerAvailable( Application application ) {
        // The first call decides the result. It is cached in reportMakerAvailable, so later calls
        // ignore their application argument and any later change in modules or ACL. A true result
        // needs the Report module and at least WRITE access on COLLECTION_REPORTMAKER.
        if( reportMakerAvailable == null ) {
            reportMakerAvailable = new Boolean( false );
            if( application.hasModule( "Report" ) ) {
                if( application.getAcl().get( COLLECTION_REPORTMAKER, true ).getAccess() >= Access.WRITE ) {
                    reportMakerAvailable = new Boolean( true );
                }
            }
        }
        return reportMakerAvailable;
    }

    @Override
    public String getTitle() {
        // Without a document the title is the current date and time. Otherwise it is the field
        // caption, " - ", and the document's display name.
        return document == null ? new DateTime().getDateTimeString() : document.getCaption( fieldIndex ) + " - "
                + document.getDisplayName( true );
    }

    @Override
    public boolean isShowNewAllowed( Application application ) {
        String documentType = fieldProperties.getAllowedDocumentType();
        return application.getAcl().enabledOrNull( new ShowNewKey( documentType ), false );
    }

    @Override
    public abstract boolean anyPastable( Application application );

    @Override
    public boolean allOnDisplay() {
        // True when the window covers every entry. For example, a size of 30 with a window from 0
        // to 29 gives 30 == 30.
        return size() == getScrolledEntries().size();
    }

    @Override
    public abstract boolean getExpandable( ListEntry entry );

    @Override
    public abstract boolean getExpanded( ListEntry entry );

    @Override
    public abstract int getIndent( ListEntry entry );

    @Override
    public abstract void collapse( ListEntry entry );

    @Override
    public abstract void expandAll();

    @Override
    public abstract void collapseAll();

    @Override
    public boolean getEnabled() {
        // Without a document the list counts as enabled.
        return document == null ? true : document.isEnabled( fieldIndex );
    }

    @Override
    public boolean hasSumRow() {
        // A sum row appears only when the list config's sum flag is set and the column config also
        // reports a sum column.
        return config.getShowSum() && columnConfig.hasSumColumn();
    }

    @Override
    public abstract ListCell getSum( ListColumn column );

    @Override
    public DocumentField getField() {
        return document == null ? null : document.getField( fieldIndex );
    }

    @Override
    public abstract void clear();

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public abstract void removeFilter();

    @Override
    public abstract boolean hasFilter();

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public String getStateId() {
        return stateId;
    }

    @Override
    public MultiSelectPane getMultiSelect() {
        return multiSelect;
    }

    @Override
    public abstract Set<String> getDocumentTypes();

    @Override
    public String getLastQuicksearch() {
        return lastQuicksearch;
    }

    @Override
    public abstract void clearQuicksearch();

    @Override
    public String debug() {
        StringList debug = new StringList( "\n" );
        int i = 1;
        for( ListEntry entry : this ) {
            // Rows are numbered from 1 in iteration order, with "S " marking a selected entry and
            // two spaces otherwise, e.g. "1 S " followed by the entry's debug text.
            debug.add( "" + i + " " + ( entry.getSelected() ? "S " : "  " ) + entry.debug() );
            i++;
        }
        return debug.toString();
    }

    @Override
    public String toString() {
        return debug();
    }

    /**
     * Fix links that may not have been saved properly
     */
    @Override
    public abstract void fixDocumentLinks();

    /**
     * Clear the cache for all entries
     */
    @Override
    public abstract void clearCache();

    @Override
    public abstract CollectionReturnCode add( Value value );

    @Override
    public abstract LocalizedString delete( List<ListEntry> entries ) throws ApplicationException;

    @Override
    public CollectionReturnCode pasteFromClipboard() {
        return paste( application.getClipboard().iterator() );
    }

    @Override
    public Document resolveDocument( DocumentLink link ) throws DataNotFoundException, AccessException {
        return application.getDocument( link );
    }

    @Override
    public abstract void sync( Document document );

    /**
     * Removes every selected entry from collection. When deleteDocuments is set, it also deletes
     * the documents those entries link to. It returns null when there is nothing to report,
     * otherwise a localized error message. With deleteDocuments false, only the in-memory removal
     * happens and the result is null.
     */
    public static LocalizedString deleteImpl(
            Application application,
            ValueList collection,
            Document document,
            int fieldIndex,
            boolean deleteDocuments ) throws ApplicationException {
        LocalizedString result = null;
        int accessExceptions = 0;
        int dataNotFoundExceptions = 0;
        ValueList toBeDeleted = null;
        if( collection.getSelectedCount() > 0 ) {
            for( int i = 0; i < collection.size(); i++ ) {
                if( collection.isSelected( i ) ) {
                    if( deleteDocuments ) {
                        Value value = collection.get( i );
                        // type 8: document link
                        if( ( value.getType() == Value.DOCUMENT_LINK ) && !value.isNull() ) {
                            Document currentDocument = null;
                            try {
                                // A link that fails to resolve is counted by exception type and
                                // left out of toBeDeleted, but its entry is still removed from the
                                // collection below.
                                currentDocument = application.getDocument( value.documentLinkValue() );
                            } catch( DatastoreException ex ) {
                                dataNotFoundExceptions++;
                            } catch( AccessException ex ) {
                                accessExceptions++;
                            }
                            if( currentDocument != null ) {
                                if( toBeDeleted == null ) {
                                    // Created lazily, so it stays null when no linked document
                                    // resolves, and the deletion phase below is then skipped.
                                    toBeDeleted = new ValueList( application );
                                }
                                toBeDeleted.add( new Value( new DocumentLink( currentDocument ) ) );
                            }
                        }
                    }

                    collection.remove( i );

                    // Steps back so position i is examined again after the removal. For example,
                    // with entries 0 and 1 selected, removing 0 sets i to -1, and the loop's
                    // increment checks position 0 again.
                    i--;
                }
            }
        }

        // Runs only when deleteDocuments is set and at least one linked document resolved.
        if( deleteDocuments && ( toBeDeleted != null ) ) {
            try {
                // First, remove data from this document before its entries are
                // deleted:
                document.save( true );

                for( int i = 0; i < toBeDeleted.size(); i++ ) {
                    Document currentDocument = toBeDeleted.get( i ).documentLinkValue().checkDocument();
                    try {
                        // Per-document failures are counted here and added to the failures from
                        // the resolve phase above.
                        currentDocument.delete( ArchiveManagerContainer.DEFAULT );
                    } catch( DatastoreException ex ) {
                        dataNotFoundExceptions++;
                    } catch( AccessException ex ) {
                        accessExceptions++;
                    }
                }

                // Both counters include failures from resolving and from deleting. For example, 1
                // access failure plus 2 datastore failures fill $0 with "3".
                if( ( accessExceptions + dataNotFoundExceptions ) > 0 ) {
                    result =
                            new LocalizedString(
                                    "Error",
                                    "Number of documents which could not be deleted: $0",
                                    "" + ( accessExceptions + dataNotFoundExceptions ) );
                }
            } catch( Exception ex ) {
                // If save throws, the loop never runs and this message is returned. The entries
                // were already removed from collection above.
                result =
                        new LocalizedString(
                                "Error",
                                "Could not save this document; elements were NOT deleted" );
            }
        }
        return result;
    }

    @Override
    public ValueList getSelectables() {
        ValueList selectables = null;
        String queryName = config.getSelectionQuery();
        if( queryName != null ) {
            CollectionDocument queryResult = application.getQueryCache().get( queryName, false, document );
            if( queryResult != null ) {
                selectables = queryResult.getCollection();
            }
        }
        // When both a selection query and a selection collection are configured, the collection
        // overwrites the query result. The result is null when neither is set or the query cache
        // returns null.
        String collectionName = config.getSelectionCollection();
        if( collectionName != null ) {
            selectables = application.getCollectionManager().get( collectionName, document );
        }
        return selectables;
    }

    @Override
    public boolean getReportMakerAvailable() {
        if( reportMakerAvailable == null ) {
            reportMakerAvailable = new Boolean( false );
            if( application.hasModule( "Report" ) ) {
                if( application.getAcl().get( COLLECTION_REPORTMAKER, true ).getAccess() >= Access.WRITE ) {
                    reportMakerAvailable = new Boolean( true );
                }
            }
        }
        return reportMakerAvailable;
    }

    @Override
    public boolean isShowNewAllowed() {
        String documentType = fieldProperties.getAllowedDocumentType();
        return application.getAcl().enabledOrNull( new ShowNewKey( documentType ), false );
    }

    @Override
    public abstract void expand( ListEntry entryToExpand );

    @Override
    public DropMenuModel getMenu() {
        // Read once, so every enabled-dependent entry below sees the same state.
        boolean enabled = getEnabled();

        // The menu caption is the localized "List actions". dropDown is passed through as the
        // drop-zero setting, and the link, target, icon and command stay null.
        DropMenuModel menu =
                new SimpleDropMenuModel(
                        null, // menu args
                        new LocalizedString( "System", "List actions" ), // caption
                        null, // link
                        null, // target
                        null, // icon
                        dropDown, // dropZero
                        3, // dropDepth
                        null ); // command

        // "Include" is offered only when the list runs with a multi-select pane.
        if( multiSelect != null ) {
            menu.addChild( new ListMenuEntry(
                    "Include", // action/caption
                    "ok", // icon
                    "Transfer" ) ); // key
        }

        // Removal needs the field enabled, the Remove button configured and at least one entry.
        // The config's deleteDocuments flag switches the entry to the RemoveAndDelete key;
        // otherwise a plain Remove is offered and marked for Ajax.
        if( enabled && config.getButtons().getRemove() && entriesExist() ) {
            if( config.getDeleteDocuments() && getEnabled() ) {
                menu.addChild( new ListMenuEntry(
                        "Delete", // action/caption
                        "delete", // icon
                        "RemoveAndDelete" ) ); // key
            } else {
                ListMenuEntry remove = new ListMenuEntry(
                        "Remove", // action/caption
                        "remove", // icon
                        "Remove" ); // key
                remove.setAjax( true );
                menu.addChild( remove );
            }
        }

        if( enabled && config.getButtons().getCut() && entriesExist() ) {
            menu.addChild( new ListMenuEntry( "Cut", "cut", "Cut" ) );
        }

        // Copy and "Add to clipboard" don't depend on the enabled state, only on the Copy button
        // and on entries existing.
        if( config.getButtons().getCopy() && entriesExist() ) {
            ListMenuEntry copy = new ListMenuEntry( "Copy", "copy", "Copy" );
            copy.setAjax( true );
            menu.addChild( copy );
            menu.addChild( new ListMenuEntry( "Add to clipboard", "to_clipboard", "ToClipboard" ) );
        }

        if( enabled && config.getButtons().getPaste() && anyPastable( application ) ) {
            menu.addChild( new ListMenuEntry( "Paste", "paste", "Paste" ) );
        }

        if( enabled && config.getButtons().getFind() ) {
            // Starts from the generic "Document" name and switches to the field's allowed document
            // type when one is set. The result fills $0 in the tooltip.
            LocalizedString docstr = Loc.name( 2, "Document" );
            if( fieldProperties.hasAllowedDocumentType() ) {
                docstr = Loc.name( 2, fieldProperties.getAllowedDocumentType() );
            }
            LocalizedString tooltip = Loc.toolip( "Find available $0", docstr.toString( application ) );
            menu.addChild( new ListMenuEntry( tooltip, "find", "Find" ) );
        }

        if( enabled && config.getShowFilter() ) {
            menu.addChild( new ListMenuEntry( "Filter...", "filter", "Filter" ) );
        }

        // Not gated by the enabled state. It uses the cached report-maker check.
        if( config.getButtons().getReport() && getReportMakerAvailable() && entriesExist() ) {
            menu.addChild( new ListMenuEntry(
                    "Create report from list", // action/caption
                    "printer", // icon
                    "Report" ) ); // key
        }

        // With no document, the New entry depends only on the button. Otherwise
        // View.allowCreationOf decides for this field's name.
        if( config.getButtons().getNew() && ( ( document == null ) || View.allowCreationOf(
                document,
                document.getName( fieldIndex ) ) ) ) {
            menu.addChild( new ListMenuEntry(
                    "New document",
                    "new",
                    "AddEntry" ) );
        }

        // Offered whenever the Invert button is set and entries exist, regardless of the enabled
        // state, and sent via Ajax.
        if( config.getButtons().getInvert() && entriesExist() ) {
            ListMenuEntry invert = new ListMenuEntry( "ToggleSelect", "invert", "InvertSelection" );
            invert.setAjax( true );
            menu.addChild( invert );
        }

        return menu;
    }
    @Override
    public abstract void quickSearch( String pattern, boolean first );

    @Override
    public String getSummary( ListColumn column ) {
        ListCell sum = getSum( column );
        // Columns without a sum show an empty string.
        return sum == null ? "" : sum.format( application );
    }

    @Override
    public abstract void beforeSave();

    @Override
    public abstract void resetUnrealChanges();

    @Override
    public ListStyle getListStyle() {
        return listStyle;
    }

    @Override
    public Collection<ListEntry> getScrolledEntries() {
        int index = 0;
        List<ListEntry> scrolledEntries = new ArrayList<>();
        Iterator<ListEntry> i = iterator();
        while( i.hasNext() ) {
            ListEntry entry = i.next();
            // Keeps entries whose position lies between the scroller's position and last position,
            // both inclusive. For example, 10 and 19 give 10 entries. The whole iterator is walked
            // even after the window has passed.
            if( ( index >= scroller.getPosition() ) && ( index <= scroller.getLastPosition() ) ) {
                scrolledEntries.add( entry );
            }
            index++;
        }
        return scrolledEntries;
    }

    @Override
    public String describe() {
        // Returns the document type and field name joined by a dot, or null without a document.
        return document == null ? null : document.getType() + "." + document.getName( fieldIndex );
    }

}
