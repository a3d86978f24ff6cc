/*
 * Shows a list of value-based formats as editable rows, one group of document fields per format
 * plus some empty rows, and turns those fields back into formats on demand. install rebuilds the
 * whole view from the formats field, and updateModel reads every row back into it. Each action
 * that reorders, removes, inverts or adds rows calls updateModel first and install afterwards, so
 * text typed into the fields survives the rebuild. Ticked checkboxes are kept across rebuilds in
 * selectedIndexes, indexed by position in formats. setFormats builds a new formats object from the
 * caller's, edits go into that object, and confirm hands it to the FormatChangeListener.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.report.FormatChangeListener;
import com.cyteto.v20.report.PersistentValueBasedFormats;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ValueBasedFormatEditor extends View implements ExtendedActionListener, DefaultViewCreator {

    /**
     * Number of empty rows added by each call to more, and also the starting number of empty rows.
     */
    private static final int NEW_ROWS_INCREASE = 5;

    /**
     * Empty rows appended after the existing formats on every install. more raises it by
     * NEW_ROWS_INCREASE and nothing resets it, so after two calls to more there are 15 empty rows.
     */
    private int newRows = NEW_ROWS_INCREASE;
    /**
     * Total rows built by the last install, existing plus empty, and the number of rows
     * updateModel scans. With 3 formats and newRows 5 it is 8.
     */
    private int rowCount;

    /**
     * Formats displayed in this editor. May differ from parent formats.
     */
    private MutableValueBasedFormats formats;

    /**
     * If the formats are changed by this editor the change listener has to be informed
     */
    private FormatChangeListener formatChangeListener;

    private String formatName;

    /**
     * Receives every action event via actionPerformed; it is created around this editor in the
     * constructor.
     */
    private ActionListenerHelper actionHelper;

    /**
     * Positions in formats whose Selected checkbox is ticked, kept sorted ascending. updateModel
     * fills it and installRow reads it, so a row's tick survives a rebuild while the row keeps its
     * position.
     */
    private SortedSet<Integer> selectedIndexes = new TreeSet<Integer>();

    /**
     * Read again from the HiddenValueBasedFormat system property on each install; decides whether
     * the Hidden fields are visible.
     */
    private boolean useHidden = false;

    /**
     * Loaded by defaults; when non-null, install passes HAS_DEFAULTS to the view definition.
     */
    private ValueBasedFormats defaultFormats;

    /**
     * Leaves formats, listener, action helper and defaultFormats null and builds no rows; calling
     * createView on this instance builds a fully set-up editor.
     */
    public ValueBasedFormatEditor() {

        super( (Application) null, new UidRef() );

    }

    /**
     * @param formats                copied into this editor
     * @param defaultFormats         can be used if caller does not have any saved formats
     */
    public ValueBasedFormatEditor( Application callerApplication,
                                   ValueBasedFormats formats,
                                   FormatChangeListener formatChangeListener,
                                   String formatName,
                                   ValueBasedFormats defaultFormats ) {

        // The view reference is keyed by this class together with formatName.
        super( callerApplication, new Gui5Ref( ValueBasedFormatEditor.class, formatName ) );

        this.defaultFormats       = defaultFormats;
        this.formatChangeListener = formatChangeListener;
        this.formatName           = formatName;

        actionHelper = new ActionListenerHelper( this );
        setActionListener( this );

        // setFormats both stores the formats and runs the first install, so the constructor ends
        // with the rows already built.
        setFormats( formats );

    }


    /**
     * A PersistentValueBasedFormats argument is rebuilt as the same class, which keeps the cast in
     * createView's listener valid when confirm passes formats on. Anything else becomes a
     * ValueBasedFormatsImpl. Either way the view is rebuilt afterwards.
     */
    private void setFormats( ValueBasedFormats formats ) {

        if ( formats instanceof PersistentValueBasedFormats ) {
            this.formats = new PersistentValueBasedFormats( (PersistentValueBasedFormats) formats );
        } else {
            this.formats = new ValueBasedFormatsImpl( formats );
        }

        install();

    }


    private void install() {

        // Both the view and its document are emptied first, because every row's field names, such
        // as Selected_0 or Value_0, are added again below.
        clear();
        getDocument().clear();

        try {

            Set<String> ravDefinitions = new HashSet<String>();
            // The property defaults to "0", which turns into false, and its current value is used
            // on each rebuild.
            useHidden = Value.toBoolean( System.getProperty( "HiddenValueBasedFormat", "0" ) );
            if ( useHidden ) {
                ravDefinitions.add( "USE_HIDDEN" );
            }
            if ( defaultFormats != null ) {
                ravDefinitions.add( "HAS_DEFAULTS" );
            }

            // The layout is loaded with the definition set built above. An IOException is only
            // logged, and the rows are still added below.
            RapidView rapidView = new RapidView( application,
                                                 this,
                                                 "ValueBasedFormatEditor.rav",
                                                 ravDefinitions );
            rapidView.install( this );

        } catch ( IOException ex ) {
            application.log( ex );
        }

        // Row numbers run through the existing formats first and then newRows empty formats. So
        // row y holds element y of formats for every y below formats.size(), which updateModel and
        // the selection positions rely on.
        int y = 0;
        for ( ValueBasedFormat format : formats ) {
            installRow( format, y++ );
        }

        for ( int i = 0; i < newRows; i++ ) {
            installRow( new ValueBasedFormatImpl(), y++ );
        }

        rowCount = y;

        redisplay();

    }

    @SuppressWarnings("deprecation")
    private void installRow( ValueBasedFormat format,
                             int y ) {

        Document document = getDocument();
        // g.next() is called once before each field, so each field of row y takes the next
        // position after the previous one.
        Geometry g = new Geometry( 1, 1, -1, 2 + y );

        try {

            // Selection checkboxes:

            String fieldName = "Selected_" + y;
            // The checkbox is ticked when this row's position is in selectedIndexes.
            document.addValue( fieldName, new Value( selectedIndexes.contains( new Integer( y ) ) ), false );
            addField( g = g.next(), fieldName, "MAIN" );

            // Comparison function

            fieldName = "Comparator_" + y;
            // A null comparator shows as an empty field, and updateModel skips a row whose
            // comparator is empty.
            String comparator = format.getComparator() == null ? "" : format.getComparator().toString();
            document.addValue( fieldName, new Value( comparator ), false );
            document.setProperty( fieldName, "Collection", new Value( "Comparator" ) );
            document.setProperty( fieldName, "CaptionsCategory", new Value( "Value.Comparator" ) );
            addField( g = g.next(), fieldName, "MAIN" );

            // Value as plain text or formula

            fieldName = "Value_" + y;
            String valueText = format.getValue();
            // For a formula row the expression's text replaces the plain value, so the user edits
            // the formula source.
            if ( format.isExpression() ) {
                valueText = format.getExpression().toString();
            }
            document.addValue( fieldName, new Value( valueText ), false );
            document.setProperty( fieldName, "TextColumns", new Value( "20" ) );
            document.setProperty( fieldName, "CharacterCounter", false );
            addField( g = g.next(), fieldName, "MAIN" );

            // Operand mode (plain text vs. formula)

            fieldName = "OperandMode_" + y;
            document.addValue( fieldName, new Value( format.getOperandMode() ), false );
            document.setProperty( fieldName, "Collection", new Value( "OperandMode" ) );
            document.setProperty( fieldName, "CaptionsCategory", new Value( "Value.OperandMode" ) );
            addField( g = g.next(), fieldName, "MAIN" );

            // Case sensitivity

            fieldName = "CaseSensitive_" + y;
            document.addValue( fieldName, new Value( format.getCaseSensitive() ), false );
            addField( g = g.next(), fieldName, "MAIN" );

            // Text Label

            fieldName = "Text_" + y;
            document.addValue( fieldName, new Value( format.getText() ), false );
            document.setProperty( fieldName, "TextColumns", new Value( "15" ) );
            document.setProperty( fieldName, "CharacterCounter", false );
            addField( g = g.next(), fieldName, "MAIN" );

            // Foreground color

            fieldName = "ForegroundColor_" + y;
            document.addValue( fieldName, new Value( format.getForegroundColor() ), false );
            document.setProperty( fieldName, "SubType", new Value( "COLOR" ) );
            addField( g = g.next(), fieldName, "MAIN" );

            // Background color

            fieldName = "BackgroundColor_" + y;
            document.addValue( fieldName, new Value( format.getBackgroundColor() ), false );
            document.setProperty( fieldName, "SubType", new Value( "COLOR" ) );
            addField( g = g.next(), fieldName, "MAIN" );

            // Hidden (only visible if enabled)

            fieldName = "Hidden_" + y;
            String hidden = format.getHidden() == null ? "" : format.getHidden();
            document.addValue( fieldName, new Value( hidden ), false );
            document.setProperty( fieldName, "Collection", new Value( "YesNo" ) );
            document.setProperty( fieldName, "CaptionsCategory", new Value( "Value.Boolean" ) );
            document.setProperty( fieldName, "Width", new Value( "100" ) );
            document.setProperty( fieldName, "DropDownWidth", new Value( "100" ) );
            // The Hidden field is always added to the document but shown only when useHidden is
            // true, so updateModel reads it either way.
            document.setProperty( fieldName, "Visible", new Value( useHidden ) );
            addField( g = g.next(), fieldName, "MAIN" );

        } catch ( DuplicateValueException ex ) {

        }

    }

    /**
     * Writes the fields back into formats, then passes the result to the listener under
     * formatName. With the listener from createView this saves right away, and a failed save
     * surfaces as IllegalStateException.
     */
    public void confirm( ActionEvent actionEvent,
                         View source ) throws BsmException {

        updateModel();

        formatChangeListener.formatChanged( formatName, formats );

    }

    /**
     * confirm runs first, so if it throws, the close below is not reached and the editor stays
     * open.
     */
    public void saveAndClose( ActionEvent actionEvent,
                              View source ) throws BsmException {

        confirm( actionEvent, source );
        application.close( this );

    }

    /**
     * Rebuilds formats from all rowCount rows. A row with an empty Comparator field is skipped,
     * empty rows included, and its tick is lost. Ticked rows are recorded by their new position:
     * if row 1 is empty and row 2 is ticked, selectedIndexes gets 1.
     */
    private void updateModel() {

        // Both are cleared first because both are rebuilt from scratch in the loop.
        formats.clear();
        selectedIndexes.clear();

        String fieldName;
        String value;
        String text;

        Document document = getDocument();

        for ( int i = 0; i < rowCount; i++ ) {

            fieldName = "Comparator_" + i;
            if ( document.getValue( fieldName ).isNull() ) {
                continue;
            }

            if ( document.booleanValue( "Selected_" + i ) ) {
                // formats.size() before the add at the end of this pass is the position this
                // format will take.
                selectedIndexes.add( new Integer( formats.size() ) );
            }

            ValueBasedFormatImpl format = new ValueBasedFormatImpl();

            // Value or formula

            fieldName = "Value_" + i;
            value = document.stringValue( fieldName );
            // An absent value becomes "", which ValueBasedFormatImpl.setValue stores as null.
            format.setValue( value == null ? "" : value );

            // Comparator

            fieldName = "Comparator_" + i;
            // Less is the fallback. If the stored name is not a Comparator.Type constant, valueOf
            // throws, the exception is logged and Less stays.
            format.setComparator( Comparator.Type.Less );
            if ( !document.getValue( fieldName ).isNull() ) {
                try {
                    String comparatorName = document.stringValue( fieldName );
                    Comparator.Type comparatorType = Comparator.Type.valueOf( comparatorName );
                    format.setComparator( comparatorType );
                } catch ( Exception ex ) {
                    // invalid comparator enumeration: log and keep default
                    application.log( ex );
                }
            }

            // Operand mode

            fieldName = "OperandMode_" + i;
            if ( document.getValue( fieldName ).isNull() ) {
                // An empty operand mode field means mode 0.
                format.setOperandMode( 0 );
            } else {
                format.setOperandMode( document.intValue( fieldName ) );
            }

            // Case sensitivity

            fieldName = "CaseSensitive_" + i;
            format.setCaseSensitive( document.booleanValue( fieldName ) );


            // Label

            fieldName = "Text_" + i;
            text = document.stringValue( fieldName );
            format.setText( text );

            // Foreground color

            fieldName = "ForegroundColor_" + i;
            if ( document.getValue( fieldName ).isNull() ) {
                format.setForegroundColor( null );
            } else {
                // The field holds an int, which Color(int) reads as RGB from the low 24 bits and
                // makes opaque; -65536 gives red.
                format.setForegroundColor( new Color( document.intValue( fieldName ) ) );
            }

            // Background color

            fieldName = "BackgroundColor_" + i;
            if ( document.getValue( fieldName ).isNull() ) {
                format.setBackgroundColor( null );
            } else {
                format.setBackgroundColor( new Color( document.intValue( fieldName ) ) );
            }

            // Hidden

            fieldName = "Hidden_" + i;
            if ( document.getValue( fieldName ).isNull() ) {
                format.setHidden( null );
            } else {
                format.setHidden( document.stringValue( fieldName ) );
            }

            // Formats are added in row order, so formats keeps the order shown on screen, minus
            // the skipped rows.
            formats.add( format );

        }

    }

    /**
     * Closes without updateModel and without notifying the listener, so edits since the last
     * confirm are dropped.
     */
    public void cancel( ActionEvent actionEvent,
                        View source ) throws BsmException {

        application.close( this );

    }

    /**
     * Edits are read back before the rebuild because install clears the document. The added empty
     * rows come after the existing formats.
     */
    public void more( ActionEvent actionEvent,
                      View source ) throws BsmException {

        updateModel();

        newRows += NEW_ROWS_INCREASE;

        install();

    }

    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {

        // Every event goes to the helper built around this editor.
        actionHelper.handle( actionEvent );

    }

    /**
     * top, bottom, up and down share one pattern. Each reads the edits, copies formats into a
     * list, lets CollectionUtils move the selected positions, refills formats in the new order and
     * rebuilds the view.
     */
    public void top( ActionEvent actionEvent,
                     View source ) throws BsmException {

        updateModel();
        List<ValueBasedFormat> list = new ArrayList<ValueBasedFormat>();
        CollectionUtils.add( list, formats.iterator() );
        CollectionUtils.top( list, selectedIndexes );
        formats.clear();
        formats.addAll( list );
        install();

    }

    /**
     * Replaces the current formats with defaultFormats without calling updateModel, so edits not
     * yet confirmed are discarded. selectedIndexes is kept as it was.
     */
    public void defaults( ActionEvent actionEvent,
                          View source ) throws BsmException {

        setFormats( defaultFormats );

    }

    public void bottom( ActionEvent actionEvent,
                        View source ) throws BsmException {

        updateModel();
        List<ValueBasedFormat> list = new ArrayList<ValueBasedFormat>();
        CollectionUtils.add( list, formats.iterator() );
        CollectionUtils.bottom( list, selectedIndexes );
        formats.clear();
        formats.addAll( list );
        install();

    }

    public void up( ActionEvent actionEvent,
                    View source ) throws BsmException {

        updateModel();
        List<ValueBasedFormat> list = new ArrayList<ValueBasedFormat>();
        CollectionUtils.add( list, formats.iterator() );
        CollectionUtils.up( list, selectedIndexes );
        formats.clear();
        formats.addAll( list );
        install();

    }

    public void down( ActionEvent actionEvent,
                      View source ) throws BsmException {

        updateModel();
        List<ValueBasedFormat> list = new ArrayList<ValueBasedFormat>();
        CollectionUtils.add( list, formats.iterator() );
        CollectionUtils.down( list, selectedIndexes );
        formats.clear();
        formats.addAll( list );
        install();

    }

    /**
     * Selects every format position that is not selected now. Empty rows are not formats, so they
     * stay unselected: with 4 formats and {0, 2} selected, the result is {1, 3}.
     */
    public void invert( ActionEvent actionEvent,
                        View source ) throws BsmException {

        updateModel();

        SortedSet<Integer> newSelectedIndexes = new TreeSet<Integer>();
        for ( int i = 0; i < formats.size(); i++ ) {
            Integer index = new Integer( i );
            if ( !selectedIndexes.contains( index ) ) {
                newSelectedIndexes.add( index );
            }
        }
        selectedIndexes = newSelectedIndexes;

        install();

    }

    public void remove( ActionEvent actionEvent,
                        View source ) throws BsmException {

        updateModel();

        int removed = 0;
        for ( Integer index : selectedIndexes ) {
            // Positions are visited in ascending order, and each removal shifts later elements
            // down by one, which the offset corrects. With {1, 3} selected, element 1 is removed
            // first, then element 3 - 1 = 2, which is the former element 3.
            formats.remove( index.intValue() - removed );
            removed++;
        }

        // The removed positions no longer exist, so no row is left ticked.
        selectedIndexes.clear();

        install();

    }

    @Override
    public View createView( Application callerApplication,
                            Document document ) {

        try {

            MutableValueBasedFormats formats;
            // The formats are read from the given document. A ParseException is shown to the
            // caller, and no view is returned.
            formats = new PersistentValueBasedFormats( document );
            // formatName is null for this editor, and defaultFormats is this instance's field.
            return new ValueBasedFormatEditor( callerApplication,
                                               formats,
                                               new FormatChangeListener() {

                                                   // The formats passed in are the editor's own object,
                                                   // which setFormats kept as a
                                                   // PersistentValueBasedFormats, so the cast holds and
                                                   // save writes the changes. BsmException is wrapped
                                                   // because this override declares no checked
                                                   // exception.
                                                   @Override
                                                   public void formatChanged( String formatName,
                                                                              ValueBasedFormats formats ) {

                                                       // Changes are saved directly

                                                       try {

                                                           ( (PersistentValueBasedFormats) formats ).save();

                                                       } catch ( BsmException ex ) {

                                                           throw new IllegalStateException( ex );

                                                       }

                                                   }

                                               },
                                               null,
                                               defaultFormats );

        } catch ( ParseException ex ) {

            callerApplication.show( ex );
            return null;

        }

    }

}
