package com.cyteto.v20.thirdparty.datev.kne.records;

import com.cyteto.v20.datastore.text.ColumnDefinitions;
import com.cyteto.v20.datastore.text.fixed.FixedColumn;
import com.cyteto.v20.datastore.text.fixed.FixedFormatRecord;
import com.cyteto.v20.datastore.text.fixed.NumberColumn;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.thirdparty.datev.DatevEncoding;

public class EDxxxxx_Version extends FixedFormatRecord implements ColumnDefinitions {

    public final static String VERSION_MARKER = "VersionMarker";
    public final static String VERSION_NUMBER = "VersionNumber";
    public final static String SEPARATOR3 = "Separator3";
    public final static String TRACKED_ACCOUNT_NUMBER_LENGTH = "TrackedAccountNumberLength";
    public final static String SEPARATOR5 = "Separator5";
    public final static String STORED_ACCOUNT_NUMBER_LENGTH = "StoredAccountNumberLength";
    public final static String SEPARATOR7 = "Separator7";
    public final static String PRODUCT_SHORT_NAME = "ProductShortName";
    public final static String FIELD_END = "FieldEnd";
    public final static String END_OF_RECORD = "EndOfRecord";


    public EDxxxxx_Version() {

        super( new DatevEncoding() );

        add( new FixedColumn( VERSION_MARKER, "µ" ) );
        add( new FixedColumn( VERSION_NUMBER, "1" ) );
        add( new FixedColumn( SEPARATOR3, "," ) );
        // The single-digit pattern with max( 1 ) limits each length to 0 through 9. The tracked
        // and the stored length use the same definition.
        add( new NumberColumn( TRACKED_ACCOUNT_NUMBER_LENGTH, "0" ).max( 1 )
             .type( Value.INTEGER ).def( 8.0 ) );
        add( new FixedColumn( SEPARATOR5, "," ) );
        add( new NumberColumn( STORED_ACCOUNT_NUMBER_LENGTH, "0" ).max( 1 )
             .type( Value.INTEGER ).def( 8.0 ) );
        add( new FixedColumn( SEPARATOR7, "," ) );
        // Every record of this type carries SELF here, since it is a fixed literal and not a
        // settable column.
        add( new FixedColumn( PRODUCT_SHORT_NAME, "SELF" ) );
        add( new FixedColumn( FIELD_END, "\u001c" ) );
        add( new FixedColumn( END_OF_RECORD, "y" ) );

    }

}
