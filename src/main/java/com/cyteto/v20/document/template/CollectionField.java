package com.cyteto.v20.document.template;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.locale.Loc;

import java.util.StringTokenizer;

/**
 * Accessor for retrieving and setting properties of a collection field.
 */
public class CollectionField {

    public static final String SHOW_CUT = "ShowCut";
    public static final String SHOW_COPY = "ShowCopy";
    public static final String SHOW_PASTE = "ShowPaste";
    public static final String SHOW_REMOVE = "ShowRemove";
    public static final String SHOW_INVERT = "ShowInvert";
    public static final String SHOW_FIND = "ShowFind";
    public static final String SHOW_QUICKSEARCH = "ShowQuicksearch";
    public static final String SHOW_EXPAND = "ShowExpand";
    public static final String SHOW_REPORT = "ShowReport";

    public static final String OPEN_ACTION = "OpenAction";

    private static final String SHOW_NEW = "ShowNew";
    private static final String SHOW_FILTER = "ShowFilter";
    private static final String SHOW_TOOLBAR = "ShowToolbar";
    private static final String SHOW_TABLE = "ShowTable";

    private static final String SHOW_DOCUMENT_TYPES = "ShowDocumentTypes";

    private static final String DEFAULT_EXPANDED = "DefaultExpanded";

    private static final String SHOW_UPLOAD = "ShowUpload";

    private static final String SHOW_NAVIGATOR = "ShowNavigator";

    private static final String SHOW_SORT = "ShowSort";

    private static final String LIST_SHOW_CHECK_BOX = "ListShowCheckBox";

    private static final String LIST_SHOW_CHECK_TYPE = "ListShowType";

    private static final String LIST_SHOW_INDEX = "ListShowIndex";

    private static final String LIST_SHOW_ICON = "ListShowIcon";

    private static final String COLUMN_CONFIG = "ColumnConfig";

    private Document document;
    private String field;

    private String ALLOWED_DOCUMENT_TYPE = "AllowedDocumentType";


    /**
     * @param document The document containing the collection
     * @param field The name of the collection field in the container document
     */
    public CollectionField( Document document,  String field ) {
        this.document = document;
        this.field = field;
    }


    /**
     * Same as {@link #getListStyle()}.
     */
    public ListStyle getStyle() {
        return getListStyle();
    }


    public ListStyle getListStyle() {

        // An explicit ListStyle property wins over the older flags; valueOf throws if the stored
        // name is not a ListStyle constant.
        Value listStyle = document.getProperty( field, "ListStyle" );
        if( J.notNull( listStyle ) ) {
            return ListStyle.valueOf( listStyle.stringValue() );
        }

        // Checked before the List property, so ShowListTag true gives List even when a List
        // property is also set.
        Value showListTag = document.getProperty( field, "ShowListTag" );
        if( showListTag != null && showListTag.booleanValue() ) {
            return ListStyle.List;
        }

        // Only the presence of List matters, not its value; setListStyle stores an empty string
        // for Editable.
        if( document.getProperty( field, "List" ) != null ) {
            return ListStyle.Editable;
        }
        // With none of the three properties set the style is Classic.
        return ListStyle.Classic;
    }


    /**
     * Same as {@link #setListStyle(ListStyle)}.
     */
    public void setStyle( ListStyle style ) {
        setListStyle( style );
    }


    /**
     * Note that the default list style is ListStyle.Classic
     */
    public void setListStyle( ListStyle style ) {

        // Each branch sets both ShowListTag and List, because getListStyle reads them in that
        // order and a stale value would change the result.
        if( style == ListStyle.List ) {
            document.removeProperty( document.getIndex( field ), "ListStyle" );
            document.setProperty( field, "ShowListTag", true );
            document.removeProperty( document.getIndex( field ), "List" );
        }
        else if( style == ListStyle.Editable ) {
            document.setProperty( field, "ShowListTag", false );
            document.setProperty( field, "List", "" );
            document.removeProperty( document.getIndex( field ), "ListStyle" );
        }
        else if( style == ListStyle.Classic ) {
            document.removeProperty( document.getIndex( field ), "ListStyle" );
            document.setProperty( field, "ShowListTag", false );
            document.removeProperty( document.getIndex( field ), "List" );
        }
        else if( style == ListStyle.EditorGrid ) {
            document.setProperty( field, "ListStyle", style.name() );
            document.setProperty( field, "ShowListTag", false );
            document.removeProperty( document.getIndex( field ), "List" );
        }
    }


    /**
     * Reads a boolean field property, with false when it is not set.
     */
    private boolean get( String property ) {
        return get( property, false );
    }


    /**
     * Returns defaultValue only when the property is absent; a present value is always converted
     * with booleanValue.
     */
    private boolean get( String property, boolean defaultValue ) {
        Value value = document.getProperty( field, property );
        if( value != null ) {
            return value.booleanValue();
        }
        else {
            return defaultValue;
        }
    }


    /**
     * Returns null when the property is not set.
     */
    private String getString( String property ) {
        Value value = document.getProperty( field, property );
        if( value != null ) {
            return value.stringValue();
        }
        else {
            return null;
        }
    }


    private void set( String property, boolean value ) {
        document.setProperty( field, property, value );
    }


    private void set( String property, String value ) {
        document.setProperty( field, property, value );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowCut() {
        return get( SHOW_CUT );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowCut( boolean showCut ) {
        set( SHOW_CUT, showCut );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowCopy() {
        return get( SHOW_COPY );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowCopy( boolean showCopy ) {
        set( SHOW_COPY, showCopy );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowPaste() {
        return get( SHOW_PASTE );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowPaste( boolean showPaste ) {
        set( SHOW_PASTE, showPaste );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowRemove() {
        return get( SHOW_REMOVE );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowRemove( boolean showRemove ) {
        set( SHOW_REMOVE, showRemove );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowInvert() {
        return get( SHOW_INVERT );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowInvert( boolean showInvert ) {
        set( SHOW_INVERT, showInvert );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowFind() {
        return get( SHOW_FIND );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowFind( boolean showFind ) {
        set( SHOW_FIND, showFind );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowQuicksearch() {
        return get( SHOW_QUICKSEARCH );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowQuicksearch( boolean showQuicksearch ) {
        set( SHOW_QUICKSEARCH, showQuicksearch );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowExpand() {
        return get( SHOW_EXPAND );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowExpand( boolean showExpand ) {
        set( SHOW_EXPAND, showExpand );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowReport() {
        return get( SHOW_REPORT );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowReport( boolean showReport ) {
        set( SHOW_REPORT, showReport );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowNew() {
        return get( SHOW_NEW );
    }


    /**
     * Note that the default value is not set.
     */
    public void setShowNew( boolean showNew ) {
        set( SHOW_NEW, showNew );
    }


    /**
     * ShowExpand is not changed here, so an expand tool stays as configured.
     */
    public void hideAllTools() {
        setShowCut( false );
        setShowCopy( false );
        setShowPaste( false );
        setShowRemove( false );
        setShowInvert( false );
        setShowFind( false );
        setShowQuicksearch( false );
        setShowReport( false );
        setShowNew( false );
    }


    /**
     * Note that if the collection doesn't contain documents the open action
     * must be null or the default value.
     *
     * The default value is type, edit
     * Other supported values are type, trash, copy, edit, zoom, view,
     * view_frames, view_frames_no_toolbar, view_frameset, plain_view, none
     */
    public void setOpenAction( String action ) {
        set( OPEN_ACTION, action );
    }


    /**
     * @return The open action or null.
     */
    public String getOpenAction() {
        return getString( OPEN_ACTION );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowFilter() {
        return get( SHOW_FILTER );
    }


    /**
     * Note that the default value is not set.
     */
    public void setShowFilter( boolean showFilter ) {
        set( SHOW_FILTER, showFilter );
    }


    public void setAllowedDocumentType( String allowedDocumentType ) {
        set( ALLOWED_DOCUMENT_TYPE, allowedDocumentType );
    }


    public String getAllowedDocumentType() {
        return getString( ALLOWED_DOCUMENT_TYPE );
    }


    /**
     * Note that the default value is true.
     */
    public boolean getShowToolbar() {
        return get( SHOW_TOOLBAR, true );
    }


    /**
     * Note that the default value is true.
     */
    public void setShowToolbar( boolean showToolbar ) {
        set( SHOW_TOOLBAR, showToolbar );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowTable() {
        return get( SHOW_TABLE );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowTable( boolean showTable ) {
        set( SHOW_TABLE, showTable );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getShowDocumentTypes() {
        return get( SHOW_DOCUMENT_TYPES );
    }


    /**
     * Note that the default value is false.
     */
    public void setShowDocumentTypes( boolean showDocumentTypes ) {
        set( SHOW_DOCUMENT_TYPES, showDocumentTypes );
    }


    /**
     * Note that the default value is false.
     */
    public boolean getDefaultExpanded() {
        return get( DEFAULT_EXPANDED );
    }


    /**
     * Note that the default value is false.
     */
    public void setDefaultExpanded( boolean defaultExpanded ) {
        set( DEFAULT_EXPANDED, defaultExpanded );
    }


    /**
     * Note that the default value is 15 for a collection document and 12 for a list.
     */
    public int getScrollAmount() {
        // The default depends only on whether the document is a CollectionDocument: 15 for one, 12
        // otherwise.
        int scrollAmount = document instanceof CollectionDocument ? 15 : 12;
        // A stored value of zero or less is ignored and the default is used, so setScrollAmount(0)
        // restores the default.
        if( document.getProperty( field, "ScrollAmount" ) != null && document.getProperty( field, "ScrollAmount" ).intValue() > 0 ) {
            scrollAmount = document.getProperty( field, "ScrollAmount" ).intValue();
        }
        return scrollAmount;
    }


    public void setScrollAmount( int scrollAmount ) {
        document.setProperty( field, "ScrollAmount", new Value( scrollAmount ) );
    }


    /**
     * @return The default page size.
     */
    public int getPageSize() {
        // Unlike the scroll amount, any stored page size is used as is, including zero or negative
        // values.
        int pageSize = 100;
        Value property = document.getProperty( field, "PageSize" );
        if( J.notNull( property ) ) {
            pageSize = property.intValue();
        }
        return pageSize;
    }


    /**
     * Sets the default page size of a collection.
     *
     * @param pageSize The default page size.
     */
    public void setPageSize( int pageSize ) {
        document.setProperty( field, "PageSize", new Value( pageSize ) );
    }


    /**
     * Defaults to false
     */
    public boolean getShowUpload() {
        return get( SHOW_UPLOAD );
    }


    /**
     * Defaults to the application default value
     */
    public void setShowUpload( boolean showUpload ) {
        set( SHOW_UPLOAD, showUpload );
    }


    /**
     * Defaults to false
     */
    public boolean getShowNavigator() {
        return get( SHOW_NAVIGATOR );
    }


    /**
     * Defaults to the application default value
     */
    public void setShowNavigator( boolean showNavigator ) {
        set( SHOW_NAVIGATOR, showNavigator );
    }


    /**
     * Defaults to false
     */
    public boolean getShowSort() {
        return get( SHOW_SORT );
    }


    /**
     * Defaults to the application default value
     */
    public void setShowSort( boolean showSort ) {
        set( SHOW_SORT, showSort );
    }


    /**
     * Defaults to false
     */
    public boolean getShowCheckBox() {
        return get( LIST_SHOW_CHECK_BOX );
    }


    /**
     * Defaults to the application default value
     */
    public void setShowCheckBox( boolean showCheckBox ) {
        set( LIST_SHOW_CHECK_BOX, showCheckBox );
    }


    /**
     * Defaults to false
     */
    public boolean getShowType() {
        return get( LIST_SHOW_CHECK_TYPE );
    }


    /**
     * Defaults to the application default value
     */
    public void setShowType( boolean showType ) {
        set( LIST_SHOW_CHECK_TYPE, showType );
    }


    /**
     * Defaults to false
     */
    public boolean getShowIndex() {
        return get( LIST_SHOW_INDEX );
    }


    /**
     * Defaults to the application default value
     */
    public void setShowIndex( boolean showIndex ) {
        set( LIST_SHOW_INDEX, showIndex );
    }


    public void setShowIcon( boolean showIcon ) {
        set( LIST_SHOW_ICON, showIcon );
    }


    public String getColumnConfig() {
        return getString( COLUMN_CONFIG );
    }


    public void setColumnConfig( String columnConfig ) {
        set( COLUMN_CONFIG, columnConfig );
    }


    /**
     * A null config is stored as an empty string, not removed.
     */
    public void setColumnConfig( ColumnConfig columnConfig ) {
        setColumnConfig( columnConfig == null ? "" : columnConfig.format() );
    }


    /**
     * Returns the allowed target document template or null if any
     * document is allowed or it is set to a non-existing template.
     */
    public DocumentTemplate getTargetTemplate() {

        // A type of the form datastore.type names the datastore explicitly; a plain type is looked
        // up in this document's datastore, or by type alone when the document has none.
        Value property = document == null ? null : document.getProperty( field, ALLOWED_DOCUMENT_TYPE );
        String allowedDocumentType = J.isNull( property ) ? null : property.stringValue();

        // check if the target template is set
        DocumentTemplate targetTemplate = null;

        if( allowedDocumentType != null ) {

            String datastoreName = null;

            if( allowedDocumentType.indexOf('.') != -1 ) {
                // Only the first two tokens are used: for a.b.c the datastore is a and the type is
                // b.
                StringTokenizer words = new StringTokenizer(allowedDocumentType, ".");
                datastoreName = words.nextToken();
                allowedDocumentType = words.nextToken();
            }

            Application application = document.getApplication();
            if (datastoreName != null) {
                targetTemplate = application.getTemplate( datastoreName, allowedDocumentType );
            } else if (document.getDatastore() == null) {
                targetTemplate = application.getTemplate( allowedDocumentType );
            } else {
                targetTemplate = application.getTemplate( document.getDatastore(), allowedDocumentType );
            }
        }

        return targetTemplate;
    }


    public void setEnabled( boolean enabled ) {
        set( "Enabled", enabled );
    }


    /**
     * Each row action is stored as five properties keyed by its name, so adding a second action
     * with the same name overwrites the first.
     */
    public void addRowAction( int index, RowAction rowAction ) {
        set( "RowAction_" + rowAction.getName() + "_Action", rowAction.getActionCommand() );
        set( "RowAction_" + rowAction.getName() + "_Icon", rowAction.getIcon() );
        if( rowAction.getCaption() != null ) {
            set( "RowAction_" + rowAction.getName() + "_Caption", Loc.format( rowAction.getCaption() ) );
        }
        if( rowAction.getTooltip() != null ) {
            set( "RowAction_" + rowAction.getName() + "_Tooltip", Loc.format( rowAction.getTooltip() ) );
        }
        set( "RowAction_" + rowAction.getName() + "_Index", J.formatInt( index ) );
    }


    public void setShowCaption( boolean showCaption ) {
        set( "ShowCaption", showCaption );
    }


    public void setStateId( String stateId ) {
        set( "StateId", stateId );
    }

    public String getName() {
        return field;
    }
}
