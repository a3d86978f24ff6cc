/*
 * Backs a select field with a ValueList and a selected index, and reports every index change to an
 * optional listener. The selection is only an index: getSelected checks it against the current
 * collection on each call and returns null when it is negative or out of range. Filters are passed
 * in and only reported back, and icons are derived from the value types.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.CollectionUtils;

import java.util.List;

public class DefaultSelectfieldModel implements SelectfieldModel {

    private Application application;
    private ValueList collection;
    /**
     * -1 means nothing is selected, and the constructor starts there.
     */
    protected int currentIndex;
    private SelectfieldIndexListener indexListener;

    private boolean isDuplicate = false;

    private List< SelectFilter > filters;

    public DefaultSelectfieldModel( Application application, ValueList collection, SelectfieldIndexListener indexListener,
            List< SelectFilter > filters ) {
        this.application = application;
        this.collection = collection;
        this.indexListener = indexListener;
        this.filters = filters;
        // Going through setSelected means the listener is told -1 straight away.
        setSelected( -1 );
    }

    @Override
    public void setSelected( int i ) {
        currentIndex = i;
        if ( indexListener != null ) {
            indexListener.setIndex( currentIndex );
        }
    }

    @Override
    public Value getSelected() {

        if ( currentIndex < 0 ) {
            return null;
        }
        if ( collection == null ) {
            application.log( Application.ERROR, "DefaultSelectfieldModel.getSelected() error collection=null" );
            return null;
        }

        // Example: with 3 entries and currentIndex 3, size minus 1 is 2, which is below 3, so the
        // error is logged and null is returned.
        if ( ( collection.size() - 1 ) < currentIndex ) {
            application.log( Application.ERROR,
                    "DefaultSelectfieldModel.getSelected() error collection.size()=" + collection.size() + " currentIndex="
                            + currentIndex + " currentIndex ist gr\u00f6sser als collection.size" );
            return null;
        }

        return collection.get( currentIndex );
    }

    @Override
    public int getSelectedIndex() {
        return currentIndex;
    }

    @Override
    public Value get( int i ) {
        return collection.get( i );
    }

    @Override
    public int size() {
        return collection.size();
    }

    @Override
    public int add( Object value ) {

        // While isDuplicate is false, each add first builds a new ValueList from the current
        // collection and adds to that list.
        if ( !isDuplicate ) {
            collection = new ValueList( collection );
        }

        if ( value instanceof Value ) {
            collection.add( (Value) value );
        } else {
            // Anything that is not a Value is cast to String, so other types fail with
            // ClassCastException.
            collection.add( Value.create( (String) value ) );
        }

        // The new entry sits at the last position, for example index 4 after adding to a list of
        // 4.
        return collection.size() - 1;
    }

    public SelectfieldIndexListener getIndexListener() {
        return indexListener;
    }

    public void setIndexListener(
            SelectfieldIndexListener indexListener ) {
        this.indexListener = indexListener;
    }

    @Override
    public String getIcon( int index ) {
        Value value = get( index );
        if ( value == null || value.isNull() ) {
            return null;
        }
        // Typ 8: Dokument-Link
        if ( value.getType() != Value.DOCUMENT_LINK ) {
            return "field";
        }
        return application.getIcon( value.documentLinkValue() );
    }

    @Override
    public List< SelectFilter > getFilters() {
        return filters;
    }

    @Override
    public boolean getShowFilters() {
        return !CollectionUtils.isEmpty( filters );
    }

    @Override
    public void setSelection( ValueList collection ) {
        this.collection = collection;
    }

}
