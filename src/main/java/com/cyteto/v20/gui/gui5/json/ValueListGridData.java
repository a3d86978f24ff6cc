/*
 * Turns a ValueList into grid rows. iterator() walks the list by position and wraps each element
 * in a GridRow. Each GridRow resolves its element's document link once, in its constructor, and
 * answers every later cell lookup from that document. A cell value comes from the drop-down
 * options' display value when there is one. Otherwise it comes from a pseudo-column such as
 * "_type" or "_state", or from a document field after an access check. A row with no resolvable
 * document shows empty cells.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Iterator;

public class ValueListGridData implements GridData {

    private Application application;
    private ValueList collection;
    private DropDownOptions options;

    public ValueListGridData( Application application, ValueList collection, DropDownOptions options ) {
        this.application = application;
        this.collection = collection;
        this.options = options;
    }

    @Override
    public Iterator<RowData> iterator() {
        return new ValueListIterator( collection );
    }

    /**
     * The only cursor state is index. hasNext() compares it with the list's size on each call, so
     * it always uses the list's current size.
     */
    class ValueListIterator implements Iterator<RowData> {
        
        private ValueList data;
        private int index = 0;
        
        public ValueListIterator( ValueList data ) {
            this.data = data;
        }

        @Override
        public boolean hasNext() {
            return index < data.size();
        }

        @Override
        public RowData next() {
            // Post-increment reads the element at the current index and then advances. The first
            // call reads element 0 and leaves index at 1.
            return new GridRow( data.get( index ++ ) );
        }

        @Override
        public void remove() {
            // Grid rows are read-only, so removing through the iterator is rejected.
            throw new UnsupportedOperationException();
        }
        
    }
    
    /**
     * document stays null when the element holds no link, or when loading fails.
     */
    class GridRow implements RowData {
        
        private Value rowValue;
        private Document document;
        
        public GridRow( Value rowValue ) {
            this.rowValue = rowValue;
            DocumentLink link = rowValue.documentLinkValue();
            if( link != null ) {
                try {
                    // A document that checkDocument returns is used directly. Only when it returns
                    // null is the document loaded through the application.
                    this.document = link.checkDocument();
                    // A NewDocumentLink that has no document is not loaded, so its row keeps a
                    // null document and shows empty cells.
                    if( document == null && ! ( link instanceof NewDocumentLink ) ) {
                        document = application.load( link );
                    }
                } catch ( DataNotFoundException ex ) {
                    // A document that cannot be found is logged, not rethrown, so the grid is
                    // still built with this row left empty.
                    application.log( ex );
                }
            }
        }

        @Override
        public Value getValue( String name ) {
            // Without a document, every column gets an empty-string Value.
            if( document == null ) {
                return new Value( "" );
            }
            // options may be null. A display value from the options takes priority over the
            // document lookup in the overloaded getValue.
            LocalizeableObject val = options == null? null : options.getDisplayValue( document, name );
            return val != null ? new Value( val.toString( application ) ) : 
                    getValue( document, name, rowValue );
        }
        
        /**
         * Names that are not fields of the document are treated as pseudo-columns. A field name is
         * resolved through its access level and value type.
         */
        private Value getValue( Document document, String name, Value link ) {
            // This local variable shadows the outer application field, so localization here uses
            // the document's own application.
            Application application = document.getApplication(); 
            String value = null;
            int index = document.getIndex(name);
            if (index < 0) { // not a field of the document
                if ("_type".equals(name)) {
                    value = J.local(application, Loc.name(document.getType()));
                } else if ("_description".equals(name) || "_localvalue".equals(name)) {
                    value = J.local(application, document.getDescription(false));
                } else if ("_state".equals(name)) {
                    value = J.local(application, document.getStateValue());
                } else if ("_Value".equals(name)) {
                    // Without a passed value, one is built from the document itself, and its
                    // string form becomes the cell text.
                    if( link == null ) {
                        link = new Value( document );
                    }
                    value = link.stringValue();
                } else if ("_Caption".equals(name)) {
                    if( link == null ) {
                        link = new Value( document );
                    }
                    value = application.getCaption( link.documentLinkValue(), false );
                    
		} else {
                    // Any other unknown name returns the passed value unchanged. GridRow passes
                    // its row value here.
                    return link;
                }
            } else {
                byte access = document.getAccess(index);
                // The field is hidden when access is denied, or when only its existence is visible
                // and it is not descriptive. Either way the cell shows the localized "Access
                // denied" text.
                if (access == Access.ACCESS_DENIED || (access == Access.EXISTENCE && !document.isDescriptive(index))) {
                    value = Loc.access("Access denied").toString(application);
                } else {
                    byte type = document.getType(index);
                    // Links, strings and collections become display text. Every other type is
                    // returned as the document's view value and keeps its own type.
                    if (type == Value.DOCUMENT_LINK || type == Value.STRING || type == Value.COLLECTION) {
                        value = document.getDisplayValue(index, true).toString(application);
                    } else {
                        return document.getValueForView(index);
                    }
                }
            }
            return new Value( value );
        }

        @Override
        public String getCaption( String columnName ) {
            // Rows from a ValueList supply no per-cell captions.
            return null;
        }

        @Override
        public Value getRowValue() {
            return rowValue;
        }

        @Override
        public String getBackgroundColor( String name, Application app, ColumnConfig column ) {
            // The document may be null here when the row could not be resolved.
            return JSONMaker.getBackgroundColor( document, name, app, column );
        }

        @Override
        public String getForegroundColor( String name, Application app ) {
            return null;
        }
        
    }

}
