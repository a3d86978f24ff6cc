package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;

import java.awt.Color;

/**
 * This is a view including a scrollable list of entries plus a select and
 * a return button on top and bottom.
 */
public class SimpleSelectorView
    extends View
{


    protected ValueList collection;
    private String okAction;
    private String cancelAction;
    private DocumentField targetField;


    /**
     * Constructor
     *
     * @param collection a list of "Documentlink" objects or documents
     * @param caption the caption to show for the selection
     */
    public SimpleSelectorView( Application application, ValueList collection, String caption,
                               ExtendedActionListener actionListener )
    {

        this( application, collection, caption, actionListener, null );

    }


    /**
     * Constructor
     *
     * @param collection a list of "Documentlink" objects or documents
     * @param caption the caption to show for the selection
     * @param targetField the target field for selection
     */
    public SimpleSelectorView( Application application, ValueList collection, String caption,
                               ExtendedActionListener actionListener, DocumentField targetField )
    {
        this( application, collection, caption, actionListener, null, null, targetField );
    }


    /**
     * Constructor
     *
     * @param collection a list of "Documentlink" objects or documents
     * @param caption the caption to show for the selection
     * @param actionListener the action listener to be notified on OK or Cancel
     * @param okAction the OK action, use null for "OK"
     * @param cancelAction the Cancel action, use null for "Cancel"
     * @param targetField the target field for selection
     */
    public SimpleSelectorView( Application application, ValueList collection, String caption,
                               ExtendedActionListener actionListener, String okAction,
                               String cancelAction, DocumentField targetField )
    {

        super( application );

        this.collection = collection;
        // The fields keep the raw arguments, so the getters may return null even though the
        // buttons use the defaults.
        this.okAction = okAction;
        this.cancelAction = cancelAction;
        this.targetField = targetField;

        // Only the local parameters get the defaults "OK" and "Cancel"; the buttons below use
        // these locals.
        if( okAction == null ) {
            okAction = "OK";
        }

        if( cancelAction == null ) {
            cancelAction = "Cancel";
        }

        getDocument( true );
        setCaption( caption );
        setComponentSpacing( 3 );

        // The collection is wrapped as the "Entries" value.
        document.addValue( "Entries", new Value( collection ), false );
        document.setProperty( "Entries", "DefaultExpanded", true );
        document.setProperty( "Entries", "ScrollAmount", 25 );
        document.setProperty( "Entries", "PageSize", 100 );
        document.setProperty( "Entries", "ShowListTag", true );
        // The list is shown read-only: not editable and with no "new" entry.
        document.setProperty( "Entries", "Enabled", false );
        document.setProperty( "Entries", "ShowNew", false );

        if( targetField != null ) {
            // Captions for the entries use the category of the target field when one is given.
            document.setProperty( "Entries", "CaptionsCategory", targetField.getCaptionsCategory() );
        }

        int row = 0;
        Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();
        ViewComponent c;

        c = createViewComponent(
                LABEL, "Label_Caption", 0, row, 3, 1 );
        ((LabelComponent) c).setCaption( caption );
        ((LabelComponent) c).setFontSize( 2 );
        c.setBackgroundColor( shaded2 );
        ((LocalizeableComponent) c).setAutoTranslate( false );

        row += 2;

        c = createViewComponent(
                BUTTON, "OK", 0, row, 1, 1 );
        ((LabelComponent) c).setCaption( "Select and Return" );
        ((LocalizeableComponent) c).setAutoTranslate( true );
        ((ButtonComponent) c).setOnAction( "actionEvent:" + okAction );

        c = createViewComponent(
                BUTTON, "Cancel", 2, row, 1, 1 );
        ((LabelComponent) c).setCaption( "Cancel" );
        ((LocalizeableComponent) c).setAutoTranslate( true );
        ((ButtonComponent) c).setOnAction( "actionEvent:" + cancelAction );

        row += 2;

        c = createViewComponent(
                FIELD, "Entries", 0, row, 3, 1 );

        // Buttons are repeated below lists of 22 or more entries; a null collection gets no bottom
        // buttons.
        if( collection != null && collection.size() >= 22 ) {

            // Repeat the buttons below long lists

            row += 2;

            c = createViewComponent(
                    BUTTON, "OK_bottom", 0, row, 1, 1 );
            ((LabelComponent) c).setCaption( "Select and Return" );
            ((LocalizeableComponent) c).setAutoTranslate( true );
            ((ButtonComponent) c).setOnAction( "actionEvent:" + (okAction != null ? okAction : "OK") );

            c = createViewComponent(
                    BUTTON, "Cancel_bottom", 2, row, 1, 1 );
            ((LabelComponent) c).setCaption( "Cancel" );
            ((LocalizeableComponent) c).setAutoTranslate( true );
            ((ButtonComponent) c).setOnAction( "actionEvent:" + (cancelAction != null ? cancelAction : "Cancel") );


        }

        setActionListener( actionListener );

    }


    public ValueList getCollection()
    {
        return document.collectionValue( "Entries" );
    }


    public String getCaption()
    {
        // Reads the label shown in the view, not a stored field.
        return ((LabelComponent) get( "Label_Caption" )).getCaption();
    }


    public String getOkAction()
    {
        return okAction;
    }


    public String getCancelAction()
    {
        return cancelAction;
    }


    public DocumentField getTargetField()
    {
        return targetField;
    }


}
