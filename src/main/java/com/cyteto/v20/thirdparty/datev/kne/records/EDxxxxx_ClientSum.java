/*
 * Describes a record of four columns, read and written through the FixedFormatRecord base with a
 * DatevEncoding, in constructor order: a one-character sign marker, a 14-digit amount, the literal
 * y, and an optional closing z.
 */
package com.cyteto.v20.thirdparty.datev.kne.records;

import com.cyteto.v20.datastore.text.ColumnDefinitions;
import com.cyteto.v20.datastore.text.fixed.BooleanColumn;
import com.cyteto.v20.datastore.text.fixed.FixedColumn;
import com.cyteto.v20.datastore.text.fixed.FixedFormatRecord;
import com.cyteto.v20.datastore.text.fixed.NumberColumn;
import com.cyteto.v20.thirdparty.datev.DatevEncoding;
import com.cyteto.v20.util.text.ExtendedDecimalFormat;

public class EDxxxxx_ClientSum extends FixedFormatRecord implements ColumnDefinitions {


    public final static String CLIENT_SUM_POSITIVE = "ClientSumPositive";
    public final static String CLIENT_SUM = "ClientSum";
    public final static String END_OF_RECORD = "EndOfRecord";
    public final static String FILLER_X = "FillerX";
    public final static String CLIENT_END = "ClientEnd";


    public EDxxxxx_ClientSum() {

        super( new DatevEncoding() );

        // Reads the sign when it is x or w and writes it as x or w, following the
        // pattern-then-output argument order also used by the processing marker in EV01_Entry.
        add( new BooleanColumn( CLIENT_SUM_POSITIVE, "x", "w", "x", "w", null ) );

        // The format has exactly 14 zeros, matching fix( 14 ), so the amount always fills its full
        // width.
        add( new NumberColumn(
            CLIENT_SUM, new ExtendedDecimalFormat( "00000000000000", 100.0 ) ).fix( 14 ) );

        add( new FixedColumn( END_OF_RECORD, "y" ) );
        add( new FixedColumn( CLIENT_END, "z" ).opt() );

    }

}
