/*
 * Builds a view that shows a grid of row documents supplied by a TrackingViewConfig, with a line
 * of buttons above it. The constructor stores the rows as a collection value in the view's
 * document under the row template's type name. It then hands list and column settings to the grid
 * field, falling back to defaults derived from the row template when the config returns null.
 * Actions arriving through actionPerformed or performAction go first to config.handleAction. If
 * the config does not consume them, the local handleAction treats "Reload" and "Save" by
 * rebuilding the rows from config.createRows and, under gui5, pushing a grid update from the old
 * row list to the new one.
 */
package com.cyteto.v20.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.util.SortOrder;

import java.awt.event.ActionEvent;
import java.util.Map;

public class TrackingView extends View implements ExtendedActionListener {


    /**
     * Type name of the row template, used in three roles: the document field holding the row
     * collection, the grid field passed to addField and updateGrid, and the allowed document type
     * of that field.
     */
    private String rowType;
    /**
     * Current row wrapper; handleAction replaces it with a new Rows object on Reload and after a
     * successful Save, so a list taken from it earlier is the previous one.
     */
    private Rows rows;


    /**
     * Source of captions, buttons, rows, list and column settings, toolbar and save logic; its
     * handleAction sees every action before the local one does.
     */
    private TrackingViewConfig config;

    public TrackingView( Application application,
                         TrackingViewConfig config ) {
        super( application, config.getGui5Ref() );
        this.config = config;
        // The view is its own listener, so button actions come back to actionPerformed below.
        setActionListener( this );
        setCaption( config.getCaption() );
        setComponentSpacing( 2 );

        // The "Buttons" table sits on the first layout line; gt.newLine() further down puts the
        // "Table" grid on the line below it.
        Geometry gt = new Geometry();
        addTable( "Buttons", gt );
        Geometry g = new Geometry();
        // Each configured button goes one cell to the right of the previous one via g.next(), and
        // its action string is handed to addButton.
        for ( ButtonConfig button : J.iterable( config.getActionButtons() ) ) {
            addButton( g, button.getCaption(), button.getImage(),
                    button.getTooltip(), button.getAction(), "Buttons" );
            g = g.next();
        }
        gt = gt.newLine();

        addTable( "Table", gt );

        Document doc = getDocument();


        DocumentTemplate rowTemplate = config.getRowTemplate();
        this.rowType = rowTemplate.getType();

        if ( rowTemplate.getIcon() != null ) {
            setIcon( rowTemplate.getIcon() );
        }

        doc.setProperty( "_Height", "50" );


        // The collection value, its properties, setValue, CollectionField and addField all use
        // rowType as the key, so they must stay in step.
        doc.addValue( rowType, new Value( Value.COLLECTION ) );
        doc.setProperty( rowType, FieldProperty.FullWidth, true );
        doc.setProperty( rowType, "ImportantList", true );
        doc.setProperty( rowType, FieldProperty.AllowedDocumentType, rowType );
        if ( config.getGridCaption() != null ) {
            doc.setProperty( rowType, FieldProperty.Caption, config.getGridCaption() );
        }
        // Rows are filled from config.createRows and only then set on the document, so the
        // document gets the complete list in one call.
        this.rows = new Rows( getRef(), rowType, application.gui5() );
        for ( Document row : J.iterable( config.createRows() ) ) {
            rows.addRow( row );
        }
        doc.setValue( rowType, rows.getList() );

        CollectionField field = new CollectionField( doc, rowType );
        field.hideAllTools();

        FieldComponent gridField = addField( new Geometry(), rowType, "Table" );
        ListConfig listConfig = config.getListConfig();
        // A null list config from the config means the default: no checkbox column and no quick
        // search.
        if ( listConfig == null ) {
            listConfig =createDefaultListConfig();
        }
        gridField.setListConfig( listConfig );
        ColumnConfig cc = config.getColumnConfig();
        // Without an explicit column config, columns are generated from the visible fields of the
        // row template.
        if ( cc == null ) {
            cc = createTemplateBasedColumnConfig( application, config );
        }
        gridField.setColumnConfig( cc );
    }


    /**
     * Builds one ListColumn per visible field of the row template, in template iteration order,
     * taking caption, display format, editor, sum flag, width, sortability and alignment from the
     * field, the application components and the config.
     */
    private ColumnConfig createTemplateBasedColumnConfig( Application application,
                                                              TrackingViewConfig config ) {
        SimpleColumnConfig columnConfig =
                new SimpleColumnConfig( application );
        ValueFormatContainer valueFormatContainer =
                application.getComponentOfType( ValueFormatContainer.class );

        DocumentTemplate template = config.getRowTemplate();

        // Fields whose isVisible is false get no column at all.
        for ( DocumentField field : template ) {
            if ( !field.isVisible() ) {
                continue;
            }

            String fieldname = field.getName();
            ListLoader listLoader = null;
            // A list loader is only created outside gui5; under gui5 it stays null, so
            // forceLoadOnExpand further down is never set there.
            if ( !application.gui5() ) {
                listLoader = ListMaster.createLoader( application, field );
            }

            // The display format is looked up by row template and field name in the application's
            // ValueFormatContainer component.
            ValueBasedFormats format = valueFormatContainer.getVisualFormat(
                    application, template, fieldname
            );

            // A missing "ShowSum" property means no sum; when present, its boolean value decides.
            Value sum = field.getProperty(
                    "ShowSum"
            );
            // The editor kind depends on both the field and the gui5 flag, and it also drives the
            // right alignment set a few lines below.
            EditorType editor = EditorType.forField
                    ( field, application.gui5() );
            ListColumn column = new ListColumn(
                    fieldname,
                    field.getCaption(),
                    SortOrder.UNSORTED,
                    field,
                    format,
                    ColumnType.VALUE,
                    null,
                    sum != null ? sum.booleanValue() : false,
                    editor,
                    listLoader
            );
            // Sortability is decided per field name by the config, not by the template.
            column.setSortable( config.isSortable( fieldname ) );
            Value width = field.getProperty(
                    "Width"
            );
            // Without a "Width" property the column keeps whatever width ListColumn starts with.
            if ( width != null ) {
                column.setWidth( width.intValue() );
            }
            // Number and Time editors are right-aligned; every other editor keeps the column's
            // initial alignment.
            if ( editor == EditorType.Number || editor == EditorType.Time ) {
                column.setAlign( Align.Right );
            }
            if ( listLoader != null ) {
                column.setForceLoadOnExpand( true );
            }
            // The field description passed to the column carries the field name, its value type
            // and the user's hours per day from the application.
            FieldDescription fieldDescription
                    = new FieldDescription();
            fieldDescription.setName(
                    fieldname
            );
            fieldDescription.setValueType(
                    field.getValueType()
            );
            fieldDescription.setHoursPerDay(
                    application.
                            getUserHoursPerDay()
            );
            column.setFieldDescription( fieldDescription );

            columnConfig.add( column );
        }

        return columnConfig;
    }


    /**
     * Default used when the config supplies no ListConfig: a list with no checkbox column and no
     * quick search.
     */
    private static ListConfig createDefaultListConfig() {
        ListConfig config = new ListConfig();
        config.setShowCheckBox( false );
        config.setShowQuicksearch( false );
        return config;
    }


    /**
     * Whatever gui5 flag is passed in, the row edit view is always requested with gui5 set to
     * false.
     */
    @Override
    public Gui5EnabledView createEditRowView( NewDocumentLink newLink,
                                              boolean gui5 ) {
        return super.createEditRowView( newLink, false );
    }

    /**
     * Classic action path: the event source is cast to View, so a source of any other type throws
     * ClassCastException. Its application is the one passed on.
     */
    @Override
    public void actionPerformed( ActionEvent actionEvent )
            throws Exception {
        View    v = ( View ) actionEvent.getSource();
        String      action = actionEvent.getActionCommand();
        Application app = v.getApplication();

        // The config sees the current row documents first; returning true stops local handling.
        if ( config.handleAction( v, app, action,
                                  rows.getDocuments() ) ) {
            return;
        }

        // The result is ignored here, so an action that neither handler knows ends silently,
        // whereas performAction falls back to super.
        handleAction( app, action );
    }


    /**
     * gui5 action path with three stages: config.handleAction, then the local Reload/Save
     * handling, then the inherited View behaviour for anything still unhandled.
     */
    @Override
    public void performAction( Gui5Application app,
                               String action,
                               Gui5Ref ref,
                               String    table,
                               Map<String, Value> values,
                               Reply reply ) {

        if ( config.handleAction( this, app, action, rows.getDocuments() ) ) {
            return;
        }

        if ( handleAction( app, action ) ) {
            return;
        }

        super.performAction( app, action, ref, table, values, reply );
    }



    /**
     * Returns true for "Reload" and "Save", even when the save reports failure, so the caller
     * never passes those two on; any other action returns false.
     */
    private boolean handleAction( Application app,
                                  String action ) {
        if ( action.equals( "Reload" ) ) {
            // The old list is kept before rows is replaced so that updateGrid can compare the
            // previous rows with the new ones.
            ValueList oldRows = rows.getList();
            rows = new Rows( getRef(), rowType, app.gui5() );
            for ( Document row : J.iterable( config.createRows() ) ) {
                rows.addRow( row );
            }
            getDocument().setValue( rowType, rows.getList() );

            if ( app.gui5() ) {
                Gui5Application gui5Application = ( Gui5Application) app;
                // Problems recorded for this view are cleared in the current transaction before
                // the grid is refreshed.
                clearProblems( gui5Application.getCurrentTransaction(), getRef() );

                GUI5.updateGrid( gui5Application,
                                 this, rowType, oldRows, rows.getList(), false );
            }

            return true;
        }

        // Save clears problems first under gui5, then asks the config to save the current row
        // documents.
        if ( action.equals( "Save" ) ) {
            if ( app.gui5() ) {
                Gui5Application gui5Application = ( Gui5Application) app;
                clearProblems( gui5Application.getCurrentTransaction(), getRef() );
            }
            // Rows are reloaded only when config.save returns true; on false the edited rows stay
            // in place so the user's changes remain visible.
            if ( config.save( this, app, rows.getDocuments() ) ) {
                ValueList oldRows = rows.getList();
                rows = new Rows( getRef(), rowType, app.gui5() );
                for ( Document row : J.iterable( config.createRows() ) ) {
                    rows.addRow( row );
                }
                getDocument().setValue( rowType, rows.getList() );

                if ( app.gui5() ) {
                    Gui5Application gui5Application = ( Gui5Application) app;
                    GUI5.updateGrid( gui5Application,
                                     this, rowType, oldRows, rows.getList(), false );
                }
            }

            return true;
        }

        return false;
    }


    /**
     * A non-null toolbar from the config is added to the reply under ref and replaces the
     * inherited actions entirely; null falls back to super.
     */
    @Override
    public void createActions( Gui5Application application,
                               Gui5Ref ref,
                               Reply reply ) {
        Toolbar toolbar = config.createToolbar();
        if ( toolbar != null ) {
            reply.getValues().addValue( ref, toolbar );
        }
        else {
            super.createActions( application, ref, reply );
        }
    }



}
