/*
 * Holds one imported row as a list of values appended in order, so index i in every read is the
 * value from the i-th add call.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.RowData;

import java.util.ArrayList;
import java.util.List;

public class SimpleRowData implements RowData {


    private List<Value> values = new ArrayList<>();



    public SimpleRowData() {

    }



    public void add( Value value ) {

        values.add( value );

    }



    @Override
    public int size() {

        return values.size();

    }



    @Override
    public Value get( int index, byte type ) {

        // The type argument is ignored and the value comes back as stored; an index outside
        // 0..size-1 throws from the list.
        return values.get( index );

    }



    @Override
    public String getPreview( int index ) {

        // Concatenating with "" turns a null entry into the text "null" instead of failing.
        return "" + get( index, Value.STRING );

    }



    @Override
    public boolean isEmpty() {

        // A row with no values at all counts as empty.
        for( int i = 0; i < values.size(); i++ ) {

            if( !values.get( i ).isNull() )
               return false;

        }

        return true;

    }



    @Override
    public boolean isKeyEmpty( ImportConfig importConfig ) {

        for( ColumnConfig columnConfig : importConfig.getColumnConfigs() ) {

            int index = columnConfig.getDataIndex();

            if( !columnConfig.isIdentifyingKey() )
                continue;

            // Key columns whose data index lies outside this row are skipped rather than counted
            // as empty, so a short row missing a key column passes this check.
            if( index >= 0 && index < values.size() )
               if( values.get( index ).isNull() )
                   return true;

        }

        return false;

    }



}
