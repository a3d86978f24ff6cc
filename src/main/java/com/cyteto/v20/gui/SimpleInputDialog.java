package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.SimpleLogView;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a view for creating a simple input dialog, with a text above,
 * a list of fields and an OK and a Cancel button.
 */
public class SimpleInputDialog
    extends View
{


    private boolean showButtonsAbove = false;
    /**
     * Evaluated while the field is initialised, before any constructor body runs; the
     * seven-argument constructor replaces it.
     */
    private String windowTitle = new LocalizedString( "System", "Dialogue" ).toString( application );
    private String name;
    private Map<Object,Object> dataMap = new HashMap<Object,Object>();


    public SimpleInputDialog( Application application )
    {

        super( application, new UidRef() );

    }


    /**
     * Constructor.
     *
     * @param message a message to be displayed
     * @param data the document containing the fields
     * @param actionListener an optional view to be notified on submitting. It
     *        will receive an action "actionEvent:OK" or "actionEvent:Cancel".
     */
    public SimpleInputDialog( String message, Document data, ExtendedActionListener actionListener )
    {

        this( message, data, actionListener, null );

    }


    /**
     * Constructor.
     *
     * @param message a message to be displayed
     * @param data the document containing the fields
     * @param actionListener an optional view to be notified on submitting. It
     *        will receive an action "actionEvent:OK" or "actionEvent:Cancel".
     * @param name an optional name to identify this view
     */
    public SimpleInputDialog( String message, Document data, ExtendedActionListener actionListener, String name )
    {

        this( message, data, null, actionListener, name );

    }


    /**
     * Constructor.
     *
     * @param message a message to be displayed
     * @param data the document containing the fields
     * @param actionListener an optional view to be notified on submitting. It
     *        will receive an action "actionEvent:OK" or "actionEvent:Cancel".
     * @param name an optional name to identify this view
     */
    public SimpleInputDialog( String message, Document data, ExtendedActionListener actionListener,
                              String name, String actionPrefix )
    {

        this( message, data, null, actionListener, name, actionPrefix );

    }


    /**
     * Constructor.
     *
     * @param message a message to be displayed
     * @param data the document containing the fields
     * @param log an optional memory log entry, to be shown above the OK/Cancel buttons
     * @param actionListener an optional view to be notified on submitting. It
     *        will receive an action "actionEvent:OK" or "actionEvent:Cancel".
     * @param name an optional name to identify this view
     */
    public SimpleInputDialog( String message, Document data, MemoryLog log,
                              ExtendedActionListener actionListener, String name )
    {

        this( message, data, log, actionListener, name, null );

    }


    /**
     * Constructor.
     *
     * @param message a message to be displayed
     * @param data the document containing the fields
     * @param log an optional memory log entry, to be shown above the OK/Cancel buttons
     * @param actionListener an optional view to be notified on submitting. It
     *        will receive an action "actionEvent:OK" or "actionEvent:Cancel".
     * @param name an optional name to identify this view
     */
    public SimpleInputDialog( String message, Document data, MemoryLog log,
                              ExtendedActionListener actionListener, String name, String actionPrefix )
    {

        // The application is taken from the data document, so data must not be null.
        super( data.getApplication(), new UidRef() );

        setup( message, data, log, actionListener, name, actionPrefix );

    }


    /**
     * Constructor.
     *
     * @param message a message to be displayed
     * @param data the document containing the fields
     * @param log an optional memory log entry, to be shown above the OK/Cancel buttons
     * @param actionListener an optional view to be notified on submitting. It
     *        will receive an action "actionEvent:OK" or "actionEvent:Cancel".
     * @param name an optional name to identify this view
     */
    public SimpleInputDialog( String message, Document data, MemoryLog log,
                              ExtendedActionListener actionListener, String name,
                              String windowTitle, boolean showButtonsAbove )
    {

        super( data.getApplication(), new UidRef() );

        this.windowTitle = windowTitle;
        this.showButtonsAbove = showButtonsAbove;

        // Uses no action prefix, so the buttons send plain "actionEvent:OK" and
        // "actionEvent:Cancel".
        setup( message, data, log, actionListener, name );

    }


    /**
     * Sets up the dialog
     */
    protected void setup( String message, Document data, MemoryLog log,
                          ExtendedActionListener actionListener, String name )
    {
        setup( message, data, log, actionListener, name, null );
    }


    /**
     * Sets up the dialog
     */
    protected void setup( String message, Document data, MemoryLog log,
                          ExtendedActionListener actionListener, String name, String actionPrefix )
    {

        setDocument( data );
        setCaption( windowTitle );
        setComponentSpacing( 2 );
        setIcon( "info" );
        this.name = name;
        // Marked transient for the view framework, which handles the dialog's lifetime.
        setTransient( true );

        // Example: with prefix "Upload" the buttons send "actionEvent:UploadOK" and
        // "actionEvent:UploadCancel".
        String actionCommand = "actionEvent:";
        if( actionPrefix != null ) {
            actionCommand += actionPrefix;
        }

        int row = 0;
        Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();
        ViewComponent c;

        c = createViewComponent( LABEL, "Label_MessageCaption", 0, row, 3, 1 );
        ((LabelComponent) c).setCaption( message );
        ((LabelComponent) c).setFontSize( 2 );
        c.setBackgroundColor( shaded2 );
        ((LocalizeableComponent) c).setAutoTranslate( false );

        if( log != null ) {
            row++;
            c = createViewComponent( SUB_VIEW, "MemoryLog", 0, row, 3, 1 );
            ((ParentComponent) c).setSubView( new SimpleLogView( application, log, false ));
            c.setBackgroundColor( shaded2 );
        }

        // Without a log this leaves row at 2; with a log it is 3.
        row += 2;

        // When enabled, the same OK and Cancel buttons also appear above the fields, in their own
        // table.
        if( showButtonsAbove ) {

            c = addTable( "ButtonTable2", new Geometry( 1, 1, 2, row ));
            ((TableComponent) c).setComponentSpacing( 3 );
            c = addButton( new Geometry( 1, 1, 0, 0 ),
                    null,
                    "ok_i1_16.gif",
                    "OK",
                    actionCommand + "OK",
                    "ButtonTable2" );
            c = addButton( new Geometry( 1, 1, 2, 0 ),
                    null,
                    "cancel_i1_16.gif",
                    "Cancel",
                    actionCommand + "Cancel",
                    "ButtonTable2" );

            row += 2;

        }

        c = addTable( "FieldTable", new Geometry( 1, 1, 2, row ));

        // Separate row counter so hidden fields leave no empty rows in the field table.
        int y = 0;
        for( int i=0; i<data.size(); i++ ) {

            boolean showField = true;
            // A field is shown unless its "Visible" property is present and false.
            if( data.getProperty( i, "Visible" ) != null ) {
                showField = data.getProperty( i, "Visible" ).booleanValue();
            }

            if( showField ) {
                // The caption comes from getDocument(), which is the data set a few lines above.
                c = addLabel( new Geometry( 1, 1, 0, y ), getDocument().getCaption( i ), "FieldTable" );
                c = addField( new Geometry( 1, 1, 1, y++ ), data.getName( i ), "FieldTable" );
            }

        }

        row += 2;

        c = addTable( "ButtonTable", new Geometry( 1, 1, 2, row ));
        ((TableComponent) c).setComponentSpacing( 3 );
        c = addButton( new Geometry( 1, 1, 0, 0 ),
                null,
                "ok_i1_16.gif",
                "OK",
                actionCommand + "OK",
                "ButtonTable" );
        c = addButton( new Geometry( 1, 1, 2, 0 ),
                null,
                "cancel_i1_16.gif",
                "Cancel",
                actionCommand + "Cancel",
                "ButtonTable" );

        // Set last, so no listener is attached while the components are being built.
        setActionListener( actionListener );

    }


    @Override
    public String getName()
    {
        return name;
    }


    /**
     * Stores a key/value pair in the data map
     */
    public void putData( Object key, Object value )
    {
        dataMap.put( key, value );
    }


    /**
     * Returns the data stored for the given key, null, if not
     * set.
     *
     * @return value or null
     */
    public Object getData( Object key )
    {
        return dataMap.get( key );
    }


}
