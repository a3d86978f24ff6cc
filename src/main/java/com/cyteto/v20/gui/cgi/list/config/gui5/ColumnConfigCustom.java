/*
 * Provides a column configuration that callers can edit after it is built. It starts either empty
 * or seeded with another configuration's translator and columns. Adding and removing work directly
 * on the inherited columns list, so the order of the calls decides the column order.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.locale.Translator;

import java.util.Collection;

public class ColumnConfigCustom extends ColumnConfig {


    public static ColumnConfigCustom get( Translator translator ) {

        return new ColumnConfigCustom( translator );

    }


    /**
     * Copies the base's translator and appends the base's current columns in their existing order.
     */
    public static ColumnConfigCustom get( ColumnConfig base ) {

        ColumnConfigCustom result = new ColumnConfigCustom( base.getTranslator() );
        result.addAll( base.getColumns() );
        return result;

    }


    public ColumnConfigCustom (  Translator translator ) {
        super( translator );
    }


    public void add( ListColumn column ) {
        columns.add( column );
    }


    public void add( int index, ListColumn column ) {
        columns.add( index, column );
    }


    public void addAll( Collection< ? extends ListColumn > newColumns ) {
        columns.addAll( newColumns );
    }


    /**
     * An out-of-range index, including a negative one, returns null instead of throwing and leaves
     * the list unchanged.
     */
    public ListColumn remove( int index ) {

        ListColumn result = null;
        if ( index >= 0 && index < columns.size() ) {
            result = columns.get( index );
            columns.remove( index );
        }
        return result;

    }


    /**
     * Removes only the first column whose field matches by J.equal and returns it; returns null
     * when no column matches.
     */
    public ListColumn remove( String field ) {

        for ( int i = 0 ; i < columns.size() ; i++ ) {

            ListColumn column = columns.get( i );
            if ( J.equal( column.getField(), field ) ) {
                columns.remove( i );
                return column;
            }

        }

        return null;

    }


}
