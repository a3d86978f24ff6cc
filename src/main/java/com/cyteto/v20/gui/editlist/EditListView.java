/*
 * Shows the entries of one collection field of a parent document as a paged, sortable and editable
 * list. It adds a toolbar, header buttons, one sub-view per visible document, an optional sum row
 * and blank rows for entering new documents. On each redisplay, redisplaying validates and caches
 * edited rows, rebuilds the new-document rows and reloads unchanged documents. It then reads the
 * collection into unsorted, copies and sorts it into sorted, and calls update to rebuild every
 * component. Selection is kept as flags on sorted and mirrored into this view's document as
 * "Select_<row>" booleans for the visible rows. getSelection must copy those checkboxes back
 * before any action that scrolls, sorts or edits the list.
 */
package com.cyteto.v20.gui.editlist;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.ExpressionOperator;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Colors;
import com.cyteto.v20.gui.DeleteSelectionDialog;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.ListColumn;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.multiselect.IncludeTarget;
import com.cyteto.v20.gui.multiselect.MultiSelectUtils;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Displays the Documents of a collection field of a parent Document
 * as an editable list.
 */
public class EditListView extends View implements
        EditLists, ExtendedActionListener, IncludeTarget {

    /**
     * Collection value read from the parent on every redisplaying. paste appends to it, and the
     * remove paths delete from it.
     */
    private ValueList unsorted;
    /**
     * Sorted copy of unsorted that defines row order and carries the selection flags. Every row
     * index used by getDocument, Goto_ and the Select_ fields is a position in this list.
     */
    private ValueList sorted;
    private DocumentTemplate template;
    /**
     * Position in sorted of the first visible row. The Scroll_ handling keeps it between 0 and
     * size() minus rows per page.
     */
    private int scrollPoint = 0;
    /**
     * Grid rows that one document's columns occupy, derived in the constructor from the column
     * count.
     */
    private int rowsPerDocument;
    /**
     * Sort mode per column name. The constructor seeds it from the column settings and reSort
     * cycles it, but it takes effect only when performSorting runs.
     */
    private Sorting sorting;
    private Document parent;
    /**
     * Position of the collection field within the parent. Every property lookup, createNew and
     * collectionValue call uses it.
     */
    private int index;
    private View parentView;
    private boolean allowDuplicates;
    private String allowedDocumentType;
    private boolean allowCircles;
    private boolean deleteDocuments;
    private String newAction;
    private String openAction;
    private String queryName; // Query property of collection field
    /**
     * Once redisplaying sets this to false from the parent, only setEnabled can turn it back on.
     */
    private boolean enabled = true;

    /**
     * Used to prevent from reloading Documents in every redisplay.
     */
    private Map<DocumentLink, Document> documentCache =
            new HashMap<DocumentLink, Document>();

    /**
     * Sub-views of the rows built by the last update, both existing and new documents, recreated
     * on every update.
     */
    private List<EditListDocumentView> listDocumentViews;
    private VisualConfig visualConfig;
    private ArchiveManagerContainer archives;
    private ListConfig listConfig;
    /**
     * Documents shown as blank entry rows below the list. resetNewDocuments rebuilds this list on
     * each redisplaying.
     */
    private List<Document> newDocuments = new ArrayList<Document>();
    /**
     * Created lazily by getSumDocument and reused, so calculateSum overwrites the same document
     * each time.
     */
    private Document sumDocument;
    private EditListSumView sumView;
    private ListColumns listColumns;
    private Buttons buttons;
    private Boolean reportMakerAvailable;
    private NewDocumentCreator newDocumentCreator;

    /**
     * Reads the collection field's properties from the parent, fills in default columns if none
     * are configured and prepares sorting. The list data itself is loaded only later, by
     * redisplaying.
     */
    public EditListView(Application application,
            DocumentTemplate template,
            ListConfig listConfig,
            ListColumns listColumns,
            Document parent,
            int index,
            View parentView,
            VisualConfig visualConfig,
            ArchiveManagerContainer archives,
            Buttons buttons,
            NewDocumentCreator newDocumentCreator ) {

        super ( application );

        this.template = template;
        this.listConfig = listConfig;
        this.listColumns = listColumns;
        this.parent = parent;
        this.index = index;
        this.parentView = parentView;
        this.visualConfig = visualConfig;
        this.archives = archives;
        this.buttons = buttons;
        this.newDocumentCreator = newDocumentCreator;

        // AllowDuplicates defaults to true when the property is absent. AllowCircles and
        // DeleteDocuments default to false, and the string properties stay null.
        allowDuplicates = true;
        if ( parent.getProperty ( index , "AllowDuplicates" ) != null ) {
            allowDuplicates =
                    parent.getProperty ( index , "AllowDuplicates" )
                    .booleanValue();
        }

        if ( parent.getProperty ( index , "AllowedDocumentType" ) != null ) {
            allowedDocumentType =
                    parent.getProperty ( index , "AllowedDocumentType" )
                    .stringValue();
        }

        allowCircles = false;
        if ( parent.getProperty ( index , "AllowCircles" ) != null ) {
            allowCircles =
                    parent.getProperty ( index , "AllowCircles" )
                    .booleanValue();
        }

        deleteDocuments = false;
        if ( parent.getProperty ( index , "DeleteDocuments" ) != null ) {
            deleteDocuments =
                    parent.getProperty ( index , "DeleteDocuments" )
                    .booleanValue();
        }

        if ( parent.getProperty ( index , "NewAction" ) != null ) {
            newAction =
                    parent.getProperty ( index , "NewAction" )
                    .stringValue();
        }

        if ( parent.getProperty ( index , "OpenAction" ) != null ) {
            openAction =
                    parent.getProperty ( index , "OpenAction" )
                    .stringValue();
        }

        // A null query name hides the Find button in update.
        queryName = null;
        if ( parent.getProperty ( index , "Query" ) != null ) {
            queryName =
                    parent.getProperty ( index , "Query" )
                    .stringValue();
        }

        // With no configured columns, createDefault fills listColumns from the template before any
        // size-based arithmetic below.
        if ( listColumns.size() == 0 ) {
            ListColumns.createDefault ( template , listColumns , listConfig );
        }

        // Ceiling division of the column count by columns per row. For example, 7 columns at 3 per
        // row gives (7-1)/3+1 = 3 rows, and 6 columns gives 5/3+1 = 2.
        rowsPerDocument =
                ( listColumns.size() - 1 ) / listConfig.getColumnsPerRow() + 1;

        sorting = new Sorting();
        // Registers each column's configured sort mode under its name, in column order.
        for ( ListColumn column : listColumns ) {
            sorting.sort ( column.getName() , column.getSorting().toByte() );
        }

        // Routes the "actionEvent:..." commands of the buttons created in update to
        // actionPerformed.
        setActionListener ( this );

    }

//------------------------------------------------------------------------------

    private void update ( boolean afterViewCreation ) {

        // Removes all previous components, so every redisplay rebuilds the toolbar, headers and
        // rows from scratch.
        clear();

        getDocument ( true );

        // The shaded background applies only when all three conditions hold: product version 4 or
        // higher, gui4, and the ExtJS theme.
        boolean newLook =
                BsmVersion.getProduct() >= 4 &&
                application.gui4() &&
                visualConfig.getUseExtJSTheme();
        if ( newLook ) {
            setBackgroundColor( visualConfig.getShaded1Color() );
        }

        if ( listColumns.size() > listConfig.getColumnsPerRow() ) {
            setComponentSpacing ( 1 );
        } else {
            setComponentSpacing ( 1 );
        }

        // topGeometry tracks the header and row grid, while geometry below steps through cells
        // inside ToolbarTable.
        Geometry topGeometry = new Geometry ( 1 , 1 , 0 , 0 );

        ViewComponent c = addTable ( "ToolbarTable" , topGeometry.resize ( 10,1 ) );

        Geometry geometry = new Geometry ( 1,1,0,0 );

        // Remove, Cut, Paste, New and Find need the view to be enabled. Copy, Report, paging and
        // Invert appear regardless.
        if ( enabled && buttons.getRemove() ) {
            c = addButton ( geometry , null , "remove_b1_lightgray_16.gif" , 
              "Remove" , "actionEvent:Remove" , "ToolbarTable" );
            geometry = geometry.next();
            addSpace ( geometry , "ToolbarTable" );
            geometry = geometry.next();
        }

        // Cut is hidden when removal deletes documents, since cutting would then delete what was
        // just copied.
        if ( enabled && !deleteDocuments && buttons.getCut() ) {
            c = addButton ( geometry , null , "cut_b1_lightgray_16.gif" , 
              "Cut" , "actionEvent:Cut" , "ToolbarTable" );
            geometry = geometry.next();
        }

        if ( buttons.getCopy() ) {
            c = addButton ( geometry , null , "copy_b1_lightgray_16.gif" , 
              "Copy" , "actionEvent:Copy" , "ToolbarTable" );
            geometry = geometry.next();
        }

        if ( enabled && buttons.getPaste() ) {
            c = addButton ( geometry , null , "paste_b1_lightgray_16.gif" , 
              "Paste" , "actionEvent:Paste" , "ToolbarTable" );
            geometry = geometry.next();
        }

        addSpace ( geometry , "ToolbarTable" );
        geometry = geometry.next();

        // Find needs a query on the collection field. The tooltip names the allowed document type
        // in its plural form, or "Document" when any type is allowed.
        if ( enabled && buttons.getFind() && queryName != null ) {
            LocalizedString documentType = Loc.name ( 2 , "Document" );
            if ( allowedDocumentType != null ) {
                documentType = Loc.name ( 2 , allowedDocumentType );
            }
            LocalizedString message = 
                    Loc.toolip ( "Find available $0" , 
                                 documentType.toString ( application ) );
            c = addButton ( geometry , null , "find_b1_lightgray_16.gif" , 
              message , "actionEvent:Find" , "ToolbarTable" );
            geometry = geometry.next();
        }

        // Report is offered only when the list has entries.
        if ( buttons.getReport() && size() > 0 ) {
            c = addButton ( geometry , null , "printer_b1_lightgray_16.gif" , 
              "Create report from list" , "actionEvent:Report" , "ToolbarTable" );
            geometry = geometry.next();
        }

        if ( enabled && buttons.getNew() ) {
            c = addButton ( geometry , null , "new_b1_lightgray_16.gif" , 
              "New Document" , "actionEvent:New" , "ToolbarTable" );
            geometry = geometry.next();
        }

        addSpace ( geometry , "ToolbarTable" );
        geometry = geometry.next();

        // bottom is the 1-based number of the last visible row. For example, with scrollPoint 20,
        // 10 rows per page and 25 entries it becomes 25, and the label reads "21-25 / 25".
        int bottom = getScrollPoint() + listConfig.getRowsPerPage();
        if ( bottom > size() ) {
            bottom = size();
        }

        listDocumentViews = new ArrayList<EditListDocumentView>();

        // With nothing to show, update stops after the editing buttons: no counter, paging,
        // headers or rows are added, and listDocumentViews stays empty.
        if ( size() == 0 &&
                newDocuments.size() == 0 &&
                listColumns.getSumFields().size() == 0 ) {
            return;
        }

        c = addLabel ( geometry , ( getScrollPoint() + 1 ) + "-" + bottom + " / "
                + size() , "ToolbarTable" );
        geometry = geometry.next();
        addSpace ( geometry , "ToolbarTable" );
        geometry = geometry.next();

        c = addButton ( geometry , null , "scroll_first_b1_lightgray_16.gif" , 
          "First" , "actionEvent:Scroll_First" , "ToolbarTable" );
        geometry = geometry.next();
        c = addButton ( geometry , null , "scroll_prev_b1_lightgray_16.gif" , 
          "Previous" , "actionEvent:Scroll_Prev" , "ToolbarTable" );
        geometry = geometry.next();
        c = addButton ( geometry , null , "scroll_next_b1_lightgray_16.gif" , 
          "Next" , "actionEvent:Scroll_Next" , "ToolbarTable" );
        geometry = geometry.next();
        c = addButton ( geometry , null , "scroll_last_b1_lightgray_16.gif" , 
          "Last" , "actionEvent:Scroll_Last" , "ToolbarTable" );
        geometry = geometry.next();

        addSpace ( geometry , "ToolbarTable" );
        geometry = geometry.next();

        if ( buttons.getInvert() ) {
            c = addButton ( geometry , null , "invert_b1_lightgray_16.gif" , 
              "ToggleSelect" , "actionEvent:Invert" , "ToolbarTable" );
            geometry = geometry.next();
        }

        // Moves two lines below the toolbar, then one cell right to skip the ID column, so headers
        // start above the first data column.
        topGeometry = topGeometry.newLine();
        topGeometry = topGeometry.newLine(); // Dummy Caption for ID
        topGeometry = topGeometry.next();    // Dummy Caption for Select

        // List headers

        int i = 0;
        // The sort button index i counts every column, including missing ones, because reSort uses
        // i as a listColumns index.
        for ( ListColumn column : listColumns ) {
            String name = column.getName();

            // A column missing from the template gets no header, but i still advances so later
            // Sort_ indexes stay aligned.
            if ( template.hasValue ( name ) ) {
                Geometry fieldGeometry = column.getGeometry();
                Geometry currentGeometry =
                        new Geometry ( topGeometry , fieldGeometry );

                // Each header is its own table named after the field, holding the sort button and
                // the caption, and the column's geometry is offset from topGeometry.
                c = addTable ( "Header_" + name , currentGeometry );
                c.setBackgroundColor ( visualConfig.getListHeaderColor() );
                c.setWidth ( "100%" );

                String image = "sort_unsorted_b1_lightgray_16.gif";
                String toolTip = "Unsorted";
                // The button image shows the current sort mode. Clicking it sends Sort_<i>, which
                // reSort uses as a listColumns index.
                byte sortMode = sorting.getSortMode ( name );
                if ( sortMode == Sorting.ASCENDING ) {
                    image = "sort_asc_b1_lightgray_16.gif";
                    toolTip = "Sorted ascending";
                } else if ( sortMode == Sorting.DESCENDING ) {
                    image = "sort_desc_b1_lightgray_16.gif";
                    toolTip = "Sorted descending";
                }

                c = addButton ( new Geometry ( 1 , 1 , 0 , 0 ) , null , 
                  image , toolTip , "actionEvent:Sort_" + i , "Header_" + name );
                c.setOpaque ( false );

                c = addLabel ( new Geometry ( 1 , 1 , 1 , 0 ) ,
                        "Label_" + name , "Header_" + name );
                ((LabelComponent) c).setCaption ( "<nobr>" +
                        template.getField ( name ).getCaption()
                        .toString ( application ) +
                        "</nobr>" );
                // Required fields get a dark red caption.
                if ( template.getField ( name ).isRequired() ) {
                    c.setForegroundColor ( Colors.darkRed );
                }

                c.setOpaque ( false );

            } else {
                BSM.fatal ( "Field '" + name + "' is used in EditListView, "
                                + "but does not exist in document type '"
                                + template.getType()
                                + "'" );
            }
            i++;
        }

        // Skips past the header block, which spans rowsPerDocument rows because header geometries
        // mirror the row layout.
        geometry = topGeometry.cr();
        geometry = geometry.move ( 0 , rowsPerDocument ).cr();

        // Display Documents

        for ( int r = 0 ;
              r < listConfig.getRowsPerPage() && scrollPoint+r<size() ;
              r++ ) {

            // Builds at most rows-per-page rows, stopping early at the end of sorted. Each call
            // returns the geometry below its row.
            geometry = createDocumentRow ( r , geometry , afterViewCreation );

        }

        // The sum row sits between the existing rows and the new-document rows, preceded by a
        // ruler.
        if ( listColumns.getSumFields().size() > 0 ) {

            // Display Sum View

            createRuler ( geometry );
            geometry = geometry.newLine();
            createSumRow ( geometry );
            geometry = geometry.newLine();
        }

        // Display Views of new Documents

        if ( newDocuments.size() > 0 ) {

            // Ruler
            createRuler ( geometry );
            // The ruler for new rows is drawn even when there is no sum row, separating the entry
            // rows from the list.
            geometry = geometry.newLine();

            for ( int n = 0 ; n < newDocuments.size() ; n++ ) {
                // Each new row uses its position n in newDocuments for its sub-view name and its
                // shading.
                geometry = createNewDocumentRow ( n, geometry, afterViewCreation );
            }
        }

    }

//------------------------------------------------------------------------------
    
    private void createRuler(Geometry geometry) {
        
        // Ruler
        addLabel ( new Geometry (
                listColumns.getMaxX() + 1 ,
                1 ,
                0,
                geometry.getY()) , "<hr>" );
        
    }
    
//------------------------------------------------------------------------------
    
    private Geometry createDocumentRow(
            int i,
            Geometry geometry,
            boolean afterViewCreation ) {
        
        // Shadows the field index: here index is the row's position in sorted, while i is its
        // offset on the page.
        int index = scrollPoint + i;
        Document currentDocument = null;
        
        // Alternates shading by page offset: odd offsets get shaded1 and even offsets get shaded3.
        Color bgColor = 
                ( i % 2 ) != 0 ?
                visualConfig.getShaded1Color() : 
                visualConfig.getShaded3Color();

        try {

            currentDocument = getDocument ( index );

            // Validation runs only on redisplays other than the first one after view creation. Any
            // problems are printed on their own 5-cell line above the row.
            if ( !afterViewCreation ) {
                currentDocument.validate();
                DocumentValidity validity = currentDocument.getValidity();
                if ( validity != null &&
                        validity.size() > 0 ) {

                    String message =
                            validity.createLog ( currentDocument , false )
                            .toString ( application );

                    addLabel ( new Geometry (
                               5,1,geometry.getX(),geometry.getY() ),
                            message );
                    geometry = geometry.newLine();

                    // The background is recoloured only when the validity asks to mark list items.
                    // Testing INVALID first makes errors take precedence over warnings.
                    if ( validity.markListItems() ) {

                        byte validityLevel = validity.getValidity();
                        if ( validityLevel >= DocumentValidityTypes.INVALID ) {
                            bgColor = visualConfig.getErrorColor();
                        } else if ( validityLevel >= DocumentValidityTypes.WARNINGS ) {
                            bgColor = visualConfig.getWarningColor();
                        }

                    }
                }
            }

            // The checkbox value is stored in this view's document under the page offset i, not
            // the sorted index. It is created unselected if missing, and setSelection later writes
            // the real state.
            if ( !document.hasValue ( "Select_" + i ) ) {
                try {
                    document.addValue ( "Select_" + i , 
                                        Value.create ( false ) , 
                                        false );
                } catch ( DuplicateValueException ignore ) {
                }
            }

            // Uses the template's icon name plus a size suffix, or a generic go-to icon when the
            // document has no template or icon.
            String icon = null;
            if ( currentDocument.getTemplate() != null ) {
                icon = currentDocument.getTemplate().getIcon();
            }
            if ( icon != null ) {
                icon = icon + "_i1_16.gif";
            } else {
                icon = "goto_b1_lightgray_16.gif";
            }

            // The caption is the 1-based position, while the Goto_ command carries the 0-based
            // sorted index that actionPerformed passes to getDocument.
            ViewComponent c = addButton (
              geometry ,
              "" + (index+1) ,
              icon,
              "Go to this document" ,
              "actionEvent:Goto_" + index );
              c.setListMode ( true );
              c.setBackgroundColor ( bgColor );

            geometry = geometry.next();

            c = addField ( geometry , "Select_" + i );
            c.setListMode ( true );
            c.setBackgroundColor ( bgColor );

            geometry = geometry.next();

            // Existing documents get an empty originalValues map. Only new rows receive baseline
            // values.
            Map<String,Value> originalValues = new HashMap<String,Value>();

            EditListDocumentView documentView =
                    new EditListDocumentView (
                    currentDocument ,
                    geometry ,
                    listConfig ,
                    listColumns ,
                    this ,
                    bgColor,
                    afterViewCreation,
                    originalValues );

            // Registers the row as a SUB_VIEW component, which is how redisplaying and
            // reloadDocuments find the row documents again.
            c = add (
              SUB_VIEW,
              "Document_" + i , geometry , null );
            ( ( ParentComponent ) c ).setSubView ( documentView );

            listDocumentViews.add ( documentView );

            geometry = geometry.cr();
            // Moves to the start of the next row block, rowsPerDocument grid rows down.
            geometry = geometry.move ( 0 , rowsPerDocument );

        } catch ( DataNotFoundException ex ) {

            // A row that cannot be loaded becomes a one-line error that still has its checkbox, so
            // it can be selected and removed. The datastore case appends the exception message to
            // the caption.
            geometry = createErrorLine (
                    geometry, 
                    application.getCaption ( 
                            "Application", "DataNotFound" ), 
                    i , 
                    bgColor );

        } catch ( AccessException ex ) {

            geometry = createErrorLine (
                    geometry, 
                    application.getCaption ( 
                            "Application" , "AccessDenied" ) , 
                    i , 
                    bgColor );

        } catch ( ApplicationException ex ) {

            geometry = createErrorLine (
                    geometry, 
                    application.getCaption ( 
                            "Application" , "ApplicationError" ) , 
                    i , 
                    bgColor );

        } catch ( DatastoreException ex ) {

            geometry = createErrorLine (
                    geometry, 
                    application.getCaption ( "Application" , "DatastoreError" ) + 
                    ex.getMessage() , 
                    i , 
                    bgColor );

        }
        
        return geometry;
        
    }
    
//------------------------------------------------------------------------------
    
    private Geometry createErrorLine(
            Geometry geometry,
            String caption,
            int lineIndex,
            Color bgColor) {
        
        // Same lazy creation of the Select_ flag as in createDocumentRow, keyed by the page
        // offset.
        if ( !document.hasValue ( "Select_" + lineIndex ) ) {
            try {
                document.addValue ( 
                        "Select_" + lineIndex , 
                        Value.create ( false ) , 
                        false );
            } catch ( DuplicateValueException ignore ) {
                // Should never happen
            }
        }
        ViewComponent c = addLabel ( geometry , caption );
        c.setBackgroundColor ( bgColor );
        geometry = geometry.next();

        c = addField ( geometry , "Select_" + lineIndex );
        c.setListMode ( true );
        c.setBackgroundColor ( bgColor );
        geometry = geometry.next();

        // An error line takes a single grid row regardless of rowsPerDocument.
        geometry = geometry.newLine();
        
        return geometry;
        
    }
    
//------------------------------------------------------------------------------
    
    private Geometry createNewDocumentRow(
            int i, 
            Geometry geometry, 
            boolean afterViewCreation) {
        
        // Shading uses the position in newDocuments, restarting the alternation after the existing
        // rows.
        Document currentDocument = newDocuments.get ( i );
        Color bgColor = 
                ( i % 2 ) != 0 ?
                visualConfig.getShaded1Color() : 
                visualConfig.getShaded3Color();
        try {

            // Two blank cells stand in for the ID button and checkbox columns that existing rows
            // have.
            ViewComponent c = addSpace ( geometry );
            c.setBackgroundColor ( bgColor );
            geometry = geometry.next();

            c = addSpace ( geometry );
            c.setBackgroundColor ( bgColor );
            geometry = geometry.next();

            Map<String,Value> originalValues = new HashMap<String,Value>();
            
            // A fresh document, made the same way the row itself would be made, supplies each
            // column's default value as originalValues for the sub-view.
            Document originalDocument;
            if ( newDocumentCreator != null ) {
                originalDocument = newDocumentCreator.createNewDocument();
            } else {
                // No local shadow here, so index is the collection field's position in the parent.
                originalDocument = parent.createNew ( index );
            }
            
            if ( originalDocument != null ) {

                for ( ListColumn column : listColumns ) {
                    originalValues.put ( 
                            column.getName() , 
                            new Value ( 
                                    originalDocument.getValue( 
                                            column.getName() ) ) );
                }
                
            }

            EditListDocumentView documentView =
                    new EditListDocumentView (
                    currentDocument ,
                    geometry ,
                    listConfig ,
                    listColumns ,
                    this ,
                    bgColor,
                    afterViewCreation,
                    originalValues );

            c = add (
              SUB_VIEW,
              "NewDocument_" + i ,
              geometry ,
              null );
            ( ( ParentComponent ) c ).setSubView ( documentView );

            listDocumentViews.add ( documentView );

            geometry = geometry.cr();
            geometry = geometry.move ( 0 , rowsPerDocument );

        } catch ( ApplicationException ex ) {
            addLabel ( geometry , "Application error" );
            geometry = geometry.move ( 0, 1 );
        }
        
        return geometry;
        
    }
    
//------------------------------------------------------------------------------
    
    private Geometry createSumRow(Geometry geometry) {
        
        // Puts a sum icon in the ID column. The two next() calls then skip the ID and checkbox
        // columns so the sums line up with the data columns.
        ViewComponent c = addLabel (
                            geometry, 
                            (String) null, 
                            "sum_16.gif" , 
                            null);
        geometry = geometry.next().next();
        try {

            // The sum sub-view shows getSumDocument, whose values calculateSum fills in after
            // update has run.
            sumView = new EditListSumView (
                    getSumDocument() ,
                    geometry ,
                    listConfig ,
                    listColumns ,
                    this ,
                    visualConfig.getShaded1Color() );

            c = add (
                    SUB_VIEW ,
                    "SumView" ,
                    geometry ,
                    null );
            ( ( ParentComponent ) c ).setSubView ( sumView );

        } catch ( ApplicationException ex ) {
            addLabel ( geometry , "Application error" );
            geometry = geometry.move ( 0,1 );
        }

        geometry = geometry.cr();
        
        return geometry;
        
    }
    
//------------------------------------------------------------------------------
    
    private Document getSumDocument() {
        // createNew with false, so the helper document is created once per view and reused.
        if ( sumDocument == null ) {
            sumDocument = parent.createNew ( index , false );
        }
        return sumDocument;
    }

//------------------------------------------------------------------------------

    public int size() {
        // Counts sorted, so it requires performSorting to have run, which redisplaying does before
        // update.
        return sorted.size();
    }

//------------------------------------------------------------------------------
    
    public int getScrollPoint() {
        return scrollPoint;
    }

//------------------------------------------------------------------------------

    public Document getDocument(int index)
            throws AccessException, DataNotFoundException, DatastoreException {
        // Access-controlled form used by row display, Goto_ and report.
        return getDocument ( index, true );
    }

//------------------------------------------------------------------------------

    public Document getDocument(int index, boolean useAccessControl)
            throws AccessException, DataNotFoundException, DatastoreException {

        Document result = null;

        // A fresh link is built from the entry at the sorted position, so index must lie in
        // 0..size()-1.
        DocumentLink link = new DocumentLink ( sorted.get ( index ).documentLinkValue() );

        // No need to check AccessControl...
        Document linkedDocument = link.checkDocument();
        // A still-NEW linked document is returned as is, bypassing the cache and access control.
        // Anything else comes from documentCache or is loaded once with the requested access mode
        // and then cached.
        if ( linkedDocument != null && linkedDocument.getState() == Document.NEW ) {
            result = linkedDocument;
        } else {
            // ... need to check AccessControl
            result = documentCache.get ( link );
            if ( result == null ) {
                link.setAccessControl ( useAccessControl );
                result = application.getDocument ( link );
                documentCache.put ( link , result );
            }
        }

        return result;
    }

//------------------------------------------------------------------------------
  
    public boolean isSelected(int index) {
        // index is a position in sorted, as used by the row builders.
        return sorted.isSelected ( index );
    }
  

//------------------------------------------------------------------------------

    public void reSort(int column) {

        // column counts every entry of listColumns, including ones the template lacks, matching
        // the Sort_ numbering in update.
        String name = getName ( column );

        byte sortMode = sorting.getSortMode ( name );
        // Cycles UNSORTED to ASCENDING to DESCENDING and back to UNSORTED. Only the mode changes
        // here; the list is re-sorted on the next redisplaying.
        if ( sortMode == Sorting.UNSORTED ) {
            sortMode = Sorting.ASCENDING;
        } else if ( sortMode == Sorting.ASCENDING ) {
            sortMode = Sorting.DESCENDING;
        } else {
            sortMode = Sorting.UNSORTED;
        }

        sorting.sort ( name , sortMode );
    }

//------------------------------------------------------------------------------

    public String getName(int column) {
        // Throws from listColumns.get for an index outside the column range.
        return listColumns.get ( column ).getName();
    }
    
//------------------------------------------------------------------------------

    private void performSorting() {
        // The selection lives on sorted. Before sorted is replaced, unsorted is cleared and marked
        // from sorted's selected entries, so a reload or re-sort keeps the user's selection.
        if ( sorted != null ) {
            unsorted.selectAll ( false );
            unsorted.select (
              sorted ,
              false );
        }
        // Copies unsorted, sorts the copy by the current sort modes, transfers the marks back onto
        // the sorted copy, and writes them into the visible checkboxes.
        sorted = new ValueList ( unsorted );
        sorted.sort ( sorting.getComparator ( application ) );
        sorted.select (
          unsorted ,
          false );
        setSelection();
    }

//------------------------------------------------------------------------------
// Methods of ActionListener
//------------------------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) throws Exception {

        // Commands are matched by prefix for those carrying an index or direction, and by equality
        // for the rest. Unknown commands do nothing.
        if ( e.getActionCommand().startsWith ( "Sort_" ) ) {

            // Stores the current page's checkboxes before sorting changes which entry each row
            // shows.
            getSelection();

            // Strips "Sort_", so "Sort_2" re-sorts column 2.
            int column = Value.toInt ( e.getActionCommand().substring ( 5 ) );
            reSort ( column );
            parentView.redisplay();

        } else if ( e.getActionCommand().startsWith ( "Goto_" ) ) {

            // Strips "Goto_". The number is the sorted index taken from the row's button.
            int index = Value.toInt ( e.getActionCommand().substring ( 5 ) );
            Document document = getDocument ( index );

            // Records the chosen document as the currently opened entry before opening it, through
            // openAction if one is configured or else directly. Errors from openAction are shown,
            // not thrown.
            CurrentlyOpenedEntry currentlyOpenedListEntry =
                    application.getComponentOfType( 
                            CurrentlyOpenedEntry.class);
            currentlyOpenedListEntry.setCurrentlyOpenedValue( 
                    new Value ( new DocumentLink ( document )));

            if ( openAction != null ) {
                try {
                    application.performViewAction ( openAction );
                } catch ( Exception ex ) {
                    application.show ( ex );
                }
            } else {
                application.show ( document );
            }

        } else if ( e.getActionCommand().startsWith ( "Scroll_" ) ) {

            // Stores checkbox state before scrollPoint moves, since Select_ fields are keyed by
            // page offset.
            getSelection();

            // Clamps after moving. For example, with 25 entries and 10 rows per page, Last gives
            // 15 and Next from 10 gives 20, clamped to 15. With 5 entries, Last gives -5, clamped
            // to 0.
            String where = e.getActionCommand().substring ( 7 );
            if ( where.equals ( "First" ) ) {
                scrollPoint = 0;
            } else if ( where.equals ( "Prev" ) ) {
                scrollPoint -= listConfig.getRowsPerPage();
            } else if ( where.equals ( "Next" ) ) {
                scrollPoint += listConfig.getRowsPerPage();
            } else if ( where.equals ( "Last" ) ) {
                scrollPoint = size() - listConfig.getRowsPerPage();
            }

            if ( scrollPoint > size() - listConfig.getRowsPerPage() ) {
                scrollPoint = size() - listConfig.getRowsPerPage();
            }

            if ( scrollPoint < 0 ) {
                scrollPoint = 0;
            }

            parentView.redisplay();

        } else if ( e.getActionCommand().equals ( "Invert" ) ) {

            getSelection();

            // Flips every entry in sorted, not just the visible ones, then refreshes the
            // checkboxes without a redisplay.
            sorted.invertAll();

            setSelection();

        } else if ( e.getActionCommand().equals ( "Remove" ) ) {

            getSelection();

            remove();

        } else if ( e.getActionCommand().equals ( "Cut" ) ) {

            getSelection();

            // Copy runs before remove, so the clipboard holds the entries being cut.
            copy();
            remove();

        } else if ( e.getActionCommand().equals ( "Copy" ) ) {

            getSelection();

            copy();

        } else if ( e.getActionCommand().equals ( "Paste" ) ) {

            getSelection();

            // Pasted values pass through checkAdd one by one.
            paste ( application.getClipboard() );

        } else if ( e.getActionCommand().equals ( "New" ) ) {

            // New requires the parent to have been saved. It runs newAction against the parent
            // view if set, otherwise it shows a document created from the collection field.
            if ( checkNotNew() ) {

                if ( newAction != null ) {

                    try {
                        application.performViewAction ( parentView , newAction );
                    } catch ( Exception ex ) {
                        application.show ( ex );
                    }
                    
                } else {

                    application.show ( parent.createNew ( index ) );
                    
                }
                
            }

        } else if ( e.getActionCommand().equals ( "Find" ) ) {

            find();

        } else if ( e.getActionCommand().equals ( "Report" ) ) {
        
            report();
            
        }

    }

//------------------------------------------------------------------------------
    
    private void report() 
            throws DataNotFoundException, 
                    AccessException, 
                    DatastoreException {

        // Gathers every entry in sorted order, loaded with access control, into one collection
        // titled with the field's caption. Load failures propagate to actionPerformed's caller.
        CollectionDocument documents =
                new CollectionDocument ( 
                        application,
                        parent.getCaption ( index ) );

        for ( int i=0; i<size(); i++ ) {
            Document document = getDocument ( i );
            if ( document != null ) {
                documents.addDocument ( document );
            }
        }

        // Shows the report selection view for that collection with the default output format.
        ReportManager reportManager = ReportManager.getInstance ( application );

        View view = reportManager.createReportSelectionView (
                new DefaultReportSelection ( 
                        reportManager,
                        documents, 
                        OutputFormat.DEFAULT 
                ), 
                documents );

        application.show ( view );
        
    }
    
//------------------------------------------------------------------------------

    /**
     * Updates the selection of the list from the select fields
     * of the visible rows.
     */
    public void getSelection() {
        // Row i on the page maps to sorted position scrollPoint+i. It must run before scrollPoint
        // or sorted changes, or flags land on the wrong entries.
        for ( int i = 0 ; i < listConfig.getRowsPerPage() && scrollPoint + i < size() ; i++ ) {
            int index = scrollPoint + i;

            sorted.select ( index , document.booleanValue ( "Select_" + i ) );
        }
    }

//------------------------------------------------------------------------------

    private void setSelection() {
        // Inverse of getSelection. It creates missing Select_ fields and otherwise overwrites them
        // with the sorted selection flags.
        if ( document != null ) {
            for ( int i = 0 ; i < listConfig.getRowsPerPage() && scrollPoint + i < size() ; i++ ) {
                int index = scrollPoint + i;
                if ( !document.hasValue ( "Select_" + i ) ) {
                    try {
                        document.addValue (
                        	"Select_" + i,
                        	Value.create ( sorted.isSelected ( index ) ),
                        	false );
                    } catch ( DuplicateValueException ignore ) {
                    }
                } else {
                    document.setValue (
                      "Select_" + i ,
                      sorted.isSelected ( index ) );
                }
            }
        }
    }

//------------------------------------------------------------------------------

    public void redisplaying( 
            boolean validateEditLists, 
            boolean afterViewCreation, 
            boolean resetUserInput) {
        
        // Enabled can only go from true to false here, following the parent field's enabled state.
        if ( enabled ) {
            enabled = parent.isEnabled ( index );
        }

        // Collects the row, new-row and sum sub-views built by the previous update before they are
        // cleared.
        List<ViewComponent> documentViewComponents =
                getAll ( SUB_VIEW , null , null );
        for ( int i = 0 ;
              validateEditLists &&
                documentViewComponents != null &&
                    i < documentViewComponents.size() ;
              i++ ) {

            ViewComponent c = documentViewComponents.get ( i );
            // The sum view is excluded explicitly, so only document rows are validated and cached.
            if ( c instanceof ParentComponent &&
                    ( ( ParentComponent ) c ).getSubView() != null &&
              ( ( ParentComponent ) c ).getSubView()
              instanceof EditListDocumentView &&
                    !( ( ( ParentComponent ) c ).getSubView()
              instanceof EditListSumView ) ) {

                Document currentDocument =
                      ( (ParentComponent) c ).getSubView().getDocument();
                // Puts each edited non-new document into the cache, so the next update shows the
                // in-memory copy with the user's edits rather than a fresh load.
                if ( currentDocument.getState() != Document.NEW ) {
                    documentCache.put ( 
                            currentDocument.createDocumentLink(), 
                            currentDocument );
                }
                currentDocument.validate();

            }

        }

        // Order matters: new rows are reset first, then unchanged documents reload, then the
        // collection is re-read and sorted, and only then are components rebuilt and sums
        // recalculated.
        resetNewDocuments ( resetUserInput );

        reloadDocuments ( documentViewComponents );

        unsorted = parent.collectionValue ( index );
        performSorting();
        
        update ( afterViewCreation );

        if ( listColumns.getSumFields().size() > 0 ) {
            calculateSum();
        }
        
    }

//------------------------------------------------------------------------------
    
    private void reloadDocuments(List<ViewComponent> documentViewComponents) {

        // Read once so failed reloads can be checked against the current collection.
        ValueList parentCollection = parent.collectionValue ( index );

        for ( int i = 0 ;
              documentViewComponents != null &&
                    i < documentViewComponents.size() ;
              i++ ) {

            ViewComponent c = documentViewComponents.get ( i );
            if ( c instanceof ParentComponent &&
                    ( ( ParentComponent ) c ).getSubView() != null &&
              ( ( ParentComponent ) c ).getSubView()
              instanceof EditListDocumentView ) {

                Document currentDocument =
                      ( (ParentComponent) c ).getSubView().getDocument();
                try {
                    // NEW and CHANGED documents are skipped so unsaved edits are not overwritten
                    // by the stored version.
                    if (   currentDocument.getState() != Document.NEW &&
                         currentDocument.getState() != Document.CHANGED) {
                        currentDocument.reload();
                    }
                } catch ( DataNotFoundException ex ) {
                    // Only logged if the Document is still in the collection.
                    if ( parentCollection.contains (
                            new Value (
                              currentDocument.createDocumentLink() ) ) ) {
                        application.log ( ex );
                    }
                } catch ( DatastoreException ex ) {
                    // Only logged if the Document is still in the collection.
                    if ( parentCollection.contains (
                            new Value (
                              currentDocument.createDocumentLink() ) ) ) {
                        application.log ( ex );
                    }
                }

            }

        }
        
    }

//------------------------------------------------------------------------------
    
    private void resetNewDocuments(boolean resetUserInput) {
        
        // The parent counts as existing only if it is not NEW and loads without access control.
        // Any exception leaves it false.
        boolean parentExists = false;
        if ( parent.getState() != Document.NEW ) {
            DocumentLink parentLink = parent.createDocumentLink();
            try {
                parentLink.setAccessControl ( false );
                application.getDocument ( parentLink );
                parentExists = true;
            } catch ( Exception ignore ) {
            }
        }

        // Without a saved parent or a creator, the existing new rows are kept untouched.
        if ( parentExists || newDocumentCreator != null ) {

            
            List<Document> editedDocuments = new ArrayList<Document>();
            Iterator<Document> i = newDocuments.iterator();
            
            while ( i.hasNext() ) {
                
                Document newDocument = i.next();
                
                // Documents that are no longer NEW, for example after being saved, are dropped
                // from the new rows.
                if ( newDocument.getState() == Document.NEW ) {
                    
                    Map<String,Value> editedValues = new HashMap<String,Value>();
                    
                    // Unless user input is being reset, a row awaiting insertion is validated if
                    // needed. A valid row is skipped and so leaves the list, while an invalid one
                    // has its column values copied so they survive into a fresh document.
                    if ( !resetUserInput &&
                         newDocument.getChangeState() == 
                                 ChangeState.NeedInsert ) {

                        if ( newDocument.getValidity() == null ) {
                            newDocument.validate();
                        }
                 
                        if ( !newDocument.isValid() ) {

                            for ( ListColumn column : listColumns ) {
                                editedValues.put ( 
                                        column.getName() , 
                                        new Value ( 
                                                newDocument.getValue ( 
                                                        column.getName() ) ) );
                            }
                            
                        } else {
                            continue;
                        }

                    }

                    // The replacement always comes from parent.createNew, even when a
                    // newDocumentCreator is set.
                    newDocument = parent.createNew ( index );

                    for ( String field : editedValues.keySet() ) {
                        newDocument.setValue ( field , editedValues.get ( field ) );
                    }

                    // Autonumbering is applied, then the row is marked unchanged after the user's
                    // values have been re-applied.
                    newDocument.autoNumbersAfterCreate ( false );
                    newDocument.setUnchanged();
                    editedDocuments.add( newDocument );
                    
                }
                
            }
            
            // Tops the list up to the configured count. For example, with 3 new rows configured
            // and 1 kept, 2 more are created.
            newDocuments = new ArrayList<Document>( editedDocuments );

            // Tops the list up to getNewRows() documents. Stops early if the creator returns null.
            while ( newDocuments.size() < listConfig.getNewRows() ) {

                Document newDocument = null;
                if ( newDocumentCreator != null ) {
                    newDocument = newDocumentCreator.createNewDocument();
                } else {
                    newDocument = parent.createNew ( index );
                }

                if ( newDocument != null ) {
                    newDocument.setUnchanged();
                    newDocuments.add ( newDocument );
                } else {
                    break;
                }

            }

        }

        
    }

//------------------------------------------------------------------------------
    
    private void calculateSum() {

        // Resets every sum field to an empty value of that field's type before accumulating.
        for ( String name : listColumns.getSumFields() ) {
            getSumDocument().setValue ( 
                    name , 
                    new Value ( getSumDocument().getType ( name ) ) );
        }

        // Adds each entry's value, loaded without access control. For example, entries of 2, 3 and
        // 5 give a sum of 10. A failing entry is logged and its remaining fields are skipped.
        for ( int i=0; i<size(); i++ ) {
            try {
                Document document = getDocument ( i, false );
                for ( String name : listColumns.getSumFields() ) {
                    Value sum = getSumDocument().getValue ( name );
                    Value add = document.getValue ( name );
                    sum.apply ( ExpressionOperator.ADD , add );
                    getSumDocument().setValue ( name , sum );
                }
            } catch ( BsmException ex ) {
                application.log ( ex );
            }
        }

    }

//------------------------------------------------------------------------------

    private void remove() {

        // Does nothing when no entry is selected.
        int selected = sorted.getSelectedCount();

        if ( selected > 0 ) {

            // With DeleteDocuments set, removal goes through a deletion dialog. Otherwise entries
            // are only removed from the collection and the documents remain.
            if ( deleteDocuments ) {

                // Ask user whether to delete them

                ValueList toDelete = sorted.getSelected();
                ExtendedActionListener waitForDialog = new ExtendedActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) throws Exception {

                        if ( e.getActionCommand().equals ( "OK" ) ) {

                            // Runs only when the dialog confirms. Cached documents are discarded
                            // so the next display reloads.
                            documentCache.clear();
                            DeleteSelectionDialog dialog =
                                    ( DeleteSelectionDialog ) e.getSource();
                            ValueList deleted = dialog.getDeleted();
                            
                            // Also removes entries whose documents can no longer be loaded,
                            // skipping ones already in the deleted list.
                            deleted.add ( getNotFound(), false, ValueList.DISCARD_DUPLICATE );
                            
                            for ( int i = 0 ; i < deleted.size() ; i++ ) {

                                Value value = deleted.get ( i );
                                unsorted.remove ( value );
                                sorted.remove ( value );

                                List<ViewComponent> documentViewComponents =
                                        getAll ( SUB_VIEW , null , null );
                                for ( ViewComponent c : documentViewComponents ) {
                                    if ( c instanceof ParentComponent ) {
                                        DocumentLink l = ( ( ParentComponent ) c ).getSubView().getDocument().createDocumentLink();
                                        // Links are matched by their string form. Every value of a
                                        // matching row document is reset to an empty value of its
                                        // type.
                                        if ( value.documentLinkValue().toString().equals ( l.toString() ) ) {
                                            Document d =  ( (ParentComponent) c ).getSubView().getDocument();
                                            for ( int k=0; k < d.size(); k++ ) {
                                                Value existing = d.getValue ( k );
                                                existing.setValue ( new Value ( existing.getType() ) );
                                            }
                                        }
                                    }
                                }

                            }


                            // Rebuilds the list after the dialog has finished.
                            parentView.redisplay();

                        }

                    }

                };

                application.show (
                        new DeleteSelectionDialog(
                            application ,
                            waitForDialog ,
                            toDelete ,
                            archives ) );
            } else {

                removeSelected();
                parentView.redisplay();

            }

        }

    }
    
//------------------------------------------------------------------------------

    private void removeSelected() {
        // Iterates a separate list of selected values while removing from sorted, unsorted and the
        // cache.
        ValueList selected = sorted.getSelected();
        for ( int i = 0 ; i < selected.size() ; i++ ) {
            remove ( selected.get ( i ) );
        }
    }
    
//------------------------------------------------------------------------------

    public void remove ( Value value ) {
        sorted.remove ( value );
        unsorted.remove ( value );
        // The cache is keyed by document link, so the value must hold one.
        documentCache.remove ( value.documentLinkValue() );
    }
    
//------------------------------------------------------------------------------

    private void copy() {

        // An empty selection leaves the clipboard as it was. Otherwise the clipboard is replaced
        // with the selected values in sorted order.
        ValueList selected = sorted.getSelected();

        if ( selected.size() > 0 ) {
            application.getClipboard().clear();
            for ( int i = 0 ; i < selected.size() ; i++ ) {
                application.getClipboard().add ( selected.get ( i ) );
            }
        }

    }

//------------------------------------------------------------------------------

    private void paste ( ValueList collection ) {

        // Values failing checkAdd show an error and are skipped. Accepted ones are appended to
        // unsorted, so later duplicates within the same paste are caught too.
        for ( int i = 0 ; i < collection.size() ; i++ ) {
            Value value = collection.get ( i );

            if ( checkAdd ( value ) ) {
              unsorted.add ( value );
            }
        }

        parentView.redisplay();

    }

//------------------------------------------------------------------------------

    private void find() {

        // Opens the standard selector for the collection field with this view as the include
        // target. The chosen values come back through include and paste.
        DocumentField field = parent.getField ( index );

        MultiSelectUtils.createStandardSelector (
                ( ServletApplication ) application,
                field ,
                this ,
                getParentView() );

    }
    
//------------------------------------------------------------------------------
    
    private boolean checkAdd ( Value value ) {

        // Checks run in order, and the first failure shows its error and rejects the value. For
        // example, with an allowed type set, a collection value fails the type check before the
        // nesting check.
        if ( !allowDuplicates ) {
            if ( unsorted.contains ( value ) ) {
                showError (
                        "Error",
                        "DUPLICATE_ENTRIES_ARE_NOT_ALLOWED_IN_THIS_COLLECTION" );
                return false;
            }
        }

        if ( allowedDocumentType != null ) {
            if ( value.getType() != Value.DOCUMENT_LINK ||
                    ! value.documentLinkValue()
                    .getType().equals ( allowedDocumentType ) ) {
                showError ( "Error" , "Wrong document type" );
                return false;
            }
        }

        if ( value.getType() == Value.COLLECTION ) {
            showError (
                    "Error" ,
                    "NESTED_COLLECTIONS_ARE_NOT_ALLOWED" );
            return false;
        }

        if ( !allowCircles ) {
            // The circle check is given the parent and the field's name along with the candidate
            // value.
            if ( unsorted.checkCircles ( parent , parent.getName ( index ) , value ) ) {
                showError (
                        "Error" ,
                        "CIRCULAR_REFERENCES_ARE_NOT_ALLOWED_IN_THIS_COLLECTION" );
                return false;
            }
        }

        return true;

    }
    
//------------------------------------------------------------------------------

    private boolean checkNotNew() {
        // Actions that create documents need the parent to exist in the datastore first.
        if ( parent.getState() == Document.NEW ) {
            showError ( "System" , "Please save the Document before performing Actions with it" );
            return false;
        }
        return true;
    }


//------------------------------------------------------------------------------

    public void setEnabled ( boolean enabled ) {
        this.enabled = enabled;
    }

//------------------------------------------------------------------------------

    public boolean isEnabled() {
        return enabled;
    }

//------------------------------------------------------------------------------

    public Document getParent() {
        return parent;
    }

//------------------------------------------------------------------------------

    public int getIndex() {
        return index;
    }
    
//------------------------------------------------------------------------------

    private ValueList getNotFound() {

        // Collects every entry of sorted whose document cannot be loaded without access control.
        // Any exception, including a value that is not a link, counts as not found.
        ValueList notFound = new ValueList();
        
        Iterator<Value> i = sorted.iterator();
        
        while ( i.hasNext() ) {

            Value entry = i.next();
            try {
                DocumentLink link = new DocumentLink ( entry.documentLinkValue() );
                link.setAccessControl ( false );
                application.getDocument ( link );
            } catch ( Exception ex ) {
             notFound.add ( entry );
            }
            
        }
        
        return notFound;
        
    }
    
//------------------------------------------------------------------------------
// Methods of IncludeTarget
//------------------------------------------------------------------------------

    @Override
    public boolean allowMultipleIncludes() {
        // Lets the selector deliver several values at once through include(ValueList).
        return true;
    }

//------------------------------------------------------------------------------

    @Override
    public void include( Value value ) {

        // Wraps the single value so it goes through the same checks and redisplay as a paste.
        ValueList values = new ValueList();
        values.add ( value );

        paste ( values );

    }

//------------------------------------------------------------------------------

    @Override
    public void include( ValueList values ) {

        paste ( values );

    }

//------------------------------------------------------------------------------

    @Override
    public String getCaptionsCategory() {
        // Reads the field's CaptionsCategory property. It returns null when the property is
        // absent.
        Value captionsCategory = parent.getProperty ( index , "CaptionsCategory" );
        return captionsCategory == null ? null : captionsCategory.stringValue();
    }

//------------------------------------------------------------------------------

    public List<Document> getInvisibleDocuments() {
        
        // Add non visible documents
        List<Document> invisibleDocuments = new ArrayList<Document>();
 
        // Returns documents outside the current page, loaded without access control. For example,
        // with 25 entries, scrollPoint 10 and 10 rows per page, these are entries 0-9 and 20-24.
        // Entries that fail to load are left out.
        final int rowsPerPage = listConfig.getRowsPerPage();

        for ( int i=0; i<size(); i++ ) {

            if ( i < scrollPoint || 
                 i >= scrollPoint+rowsPerPage ) {
                            
                try {
                    Document invisibleDocument = getDocument ( i , false );
                    invisibleDocuments.add ( invisibleDocument );
                } catch ( Exception ignore ) {
                }
                                            
            }
            
        }

        return invisibleDocuments;
        
    }
    
}
