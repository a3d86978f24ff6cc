/*
 * Describes the header record of a fixed-format file: two control-character literals and the
 * version 1, then a 3-character data medium number and a 2-character application number that
 * defaults to 11. In the full form, client identification, a reporting period, a password and two
 * 16-character info fields follow, closed by the literal y. Every column's width is pinned by fix
 * or by its literal, so, counting each literal by its length, the full record is 80 characters and
 * the short form is 8.
 */
package com.cyteto.v20.thirdparty.datev.kne.records;

import com.cyteto.v20.datastore.text.ColumnDefinitions;
import com.cyteto.v20.datastore.text.fixed.DateColumn;
import com.cyteto.v20.datastore.text.fixed.FixedColumn;
import com.cyteto.v20.datastore.text.fixed.FixedFormatRecord;
import com.cyteto.v20.datastore.text.fixed.NumberColumn;
import com.cyteto.v20.datastore.text.fixed.TextColumn;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.thirdparty.datev.DatevEncoding;

public class EDxxxxx_Header extends FixedFormatRecord implements ColumnDefinitions {


    public final static String FEED_BEGIN = "FeedBegin";
    public final static String NEW_FEED_MARKER = "NewFeedMarker";
    public final static String VERSION_NUMBER = "VersionNumber";
    public final static String DATA_MEDIUM_NUMBER = "DataMediumNumber";
    public final static String APPLICATION_NUMBER = "ApplicationNumber";
    public final static String SHORT_NAME = "ShortName";
    public final static String CONSULTANT_NUMBER = "ConsultantNumber";
    public final static String CLIENT = "Client";
    public final static String STATEMENT_NUMBER = "StatementNumber";
    public final static String DATE_FROM = "DateFrom";
    public final static String DATE_TO = "DateTo";
    public final static String PRIMA_NOTA_PAGE = "PrimaNotaPage";
    public final static String PASSWORD = "Password";
    public final static String APPLICATION_INFO = "ApplicationInfo";
    public final static String INPUT_INFO = "InputInfo";
    public final static String END_OF_RECORD = "EndOfRecord";


    /**
     * If testFieldsOnly is set, only the leading fields up to the
     * application number are defined; otherwise the full record is defined.
     */
    public EDxxxxx_Header( boolean testFieldsOnly ) {

        super( new DatevEncoding() );

        add( new FixedColumn( FEED_BEGIN, "\u001D" ) );
        add( new FixedColumn( NEW_FEED_MARKER, "\u0018" ) );
        add( new FixedColumn( VERSION_NUMBER, "1" ) );
        add( new TextColumn( DATA_MEDIUM_NUMBER, "..." ).fix( 3 ).def( 1.0 ) );
        add( new TextColumn( APPLICATION_NUMBER, ".." ).fix( 2 ).def( "11" ) );

        if ( ! testFieldsOnly ) {

            add( new TextColumn( SHORT_NAME, ".." ).fix( 2 ) );
            // Consultant, client and statement numbers are zero-padded integers; the zero counts
            // in their patterns equal their fixed widths of 7, 5 and 6.
            add( new NumberColumn( CONSULTANT_NUMBER, "0000000" ).fix( 7 )
                .type( Value.INTEGER ) );

            add( new NumberColumn( CLIENT, "00000" ).fix( 5 ).type( Value.INTEGER ) );
            add( new NumberColumn( STATEMENT_NUMBER, "000000" ).fix( 6 ).type( Value.INTEGER ) );
            // A missing date is written as six spaces, so the column keeps its 6-character width
            // and the columns after it stay in place.
            add( new DateColumn( DATE_FROM, "\\d{6}", "ddMMyy" ).onNull( "      " ).fix( 6 ) );
            add( new DateColumn( DATE_TO,   "\\d{6}", "ddMMyy" ).onNull( "      " ).fix( 6 ) );
            // The prima nota page is always the literal 001 in this record.
            add( new FixedColumn( PRIMA_NOTA_PAGE, "001" ) );
            add( new TextColumn( PASSWORD, "...." ).fix( 4 ) );
            add( new TextColumn( APPLICATION_INFO, ".{16}" ).fix( 16 ) );
            add( new TextColumn( INPUT_INFO, ".{16}" ).fix( 16 ) );
            add( new FixedColumn( END_OF_RECORD, "y" ) );

        }

    }

}
