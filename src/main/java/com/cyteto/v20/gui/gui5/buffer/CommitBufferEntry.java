/*
 * Wraps one Gui5 view for the commit buffer, writing incoming values into its fields and detecting
 * which fields changed since a stored snapshot. set converts each incoming object with
 * JSONMaker.json2value to the type the field already holds and stores it in the view.
 * getChangedFields compares a fresh snapshot of the view with the stored one and with committed
 * values, and may replace the stored snapshot. makeSnapshot, clearSnapshot and update set, reset
 * or trim that stored snapshot between comparisons.
 */
package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Entry for a Gui5 view in the {@link CommitBuffer}.
 */
public class CommitBufferEntry {

    /**
     * The view added to the buffer
     */
    private Gui5EnabledView view;

    /**
     * View state at the last makeSnapshot or getChangedFields(true, ...); null at first and after
     * clearSnapshot, and then every field of the fresh snapshot counts as changed.
     */
    private DocumentSnapshot snapshot;


    /**
     * Constructor
     * @param view the view to add
     */
    public CommitBufferEntry( Gui5EnabledView view ) {
        this.view = view;
    }

    public Value set( String name, Object object ) {
        Value value = null;
        try {
            if( view.hasField( name ) ) {
                Byte listEntryType = null;
                DocumentField documentField = view.getDocumentField( name );
                listEntryType = documentField.getDefaultType();
                // The conversion target is the type of the value the field holds now, so a write
                // keeps the field's type; the document field's default type only guides list
                // entries.
                byte targetType = view.getFieldValue( name ).getType();
                value = JSONMaker.json2value( object, targetType, listEntryType );
                // A null conversion result is replaced by an empty Value of the target type, so an
                // existing field always gets, and returns, a non-null value.
                if( value == null ) {
                    view.setFieldValue( name, value = new Value( targetType ) );
                } else {
                    view.setFieldValue( name, value );
                }
            } else {
                // An unknown field is only logged; nothing is written and null is returned.
                BsmLogger.logger.fatal( "field " + name
                        + " not found in view " + view.getRef() + ": " + view );
            }
        } catch( UnsupportedValueTypeException ex ) {
            // Conversion and parse failures are rethrown unchecked, so callers need no checked
            // handling.
            throw new RuntimeException( ex );
        } catch( ParseException ex ) {
            throw new RuntimeException( ex );
        }
        return value;
    }

    public DocumentValidity getValidity() {
        return view.getValidity();
    }

    public Iterable<String> getFields() {
        return view.getFieldNames();
    }

    public Value getValue( String name ) {
        return view.getFieldValue( name );
    }

    public Collection<String> getChangedFields(
            boolean createNewSnapshot,
            Map<String, Value> committed ) {
        // Views that don't check for changes report nothing and leave the stored snapshot
        // untouched.
        if( view.getCheckForChanges() ) {
            DocumentSnapshot currentSnapshot = view.makeSnapshot();
            Collection<String> changedFields = currentSnapshot.getChangedFields( snapshot, committed );
            if( createNewSnapshot ) {
                snapshot = currentSnapshot;
            }
            return changedFields;
        }
        return Collections.emptyList();
    }

    public Gui5EnabledView getView() {
        return view;
    }

    public boolean isDirty( String name ) {
        return view.isDirty( name );
    }

    @Override
    public String toString() {
        return J.toString( this );
    }

    public void clearSnapshot() {
        snapshot = null;
    }

    public void update( String name ) {
        if( name == null || snapshot == null ) {
            return;
        }
        // Dropping the name means the next comparison finds no stored value for this field.
        snapshot.remove( name );
    }

    /**
     * The stored snapshot is kept, so the next comparison sets the new view against the old view's
     * state.
     */
    public void changeView( Gui5EnabledView view ) {
        this.view = view;
    }

    public boolean isDirty() {
        return view.hasUnsavedData( true );
    }

    public void validate() {
        view.validate();
    }

    public void makeSnapshot() {
        snapshot = view.makeSnapshot();
    }

}
