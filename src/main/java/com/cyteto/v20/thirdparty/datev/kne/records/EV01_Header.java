/*
 * Describes a header record whose columns, counting literals by their length, add up to 128
 * characters: the data medium number, the consultant number and name as fixed-width text, two
 * 5-digit integer counts, and blank fillers. The data medium number is given a default of 1.0.
 */
package com.cyteto.v20.thirdparty.datev.kne.records;

import com.cyteto.v20.datastore.text.ColumnDefinitions;
import com.cyteto.v20.datastore.text.fixed.FixedColumn;
import com.cyteto.v20.datastore.text.fixed.FixedFormatRecord;
import com.cyteto.v20.datastore.text.fixed.NumberColumn;
import com.cyteto.v20.datastore.text.fixed.TextColumn;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.thirdparty.datev.DatevEncoding;
import com.cyteto.v20.util.StringUtils;

public class EV01_Header extends FixedFormatRecord implements ColumnDefinitions {


    public final static String DATA_MEDIUM_NUMBER = "DataMediumNumber";
    public final static String FILLER4 = "Filler4";
    public final static String CONSULTANT_NUMBER = "ConsultantNumber";
    public final static String CONSULTANT_NAME = "ConsultantName";
    public final static String RESTART_MARKER = "RestartMarker";
    public final static String DATA_FILE_COUNT = "DataFileCount";
    public final static String LAST_DATAFILE_NUMBER = "LastDataFileNumber";
    public final static String FILLER34 = "Filler34";


    public EV01_Header() {

        super( new DatevEncoding() );

        add( new TextColumn( DATA_MEDIUM_NUMBER, ".*" ).fix( 3 ).def( 1.0 ) );
        add( new FixedColumn( FILLER4, "   " ) );
        // The .* patterns accept any content, so only fix( 7 ) and fix( 9 ) bound these widths.
        add( new TextColumn( CONSULTANT_NUMBER, ".*" ).fix( 7 ) );
        add( new TextColumn( CONSULTANT_NAME, ".*" ).fix( 9 ) );
        add( new FixedColumn( RESTART_MARKER, " " ) );
        add( new NumberColumn( DATA_FILE_COUNT, "00000" ).fix( 5 )
            .type( Value.INTEGER ) );
        add( new NumberColumn( LAST_DATAFILE_NUMBER, "00000" ).fix( 5 )
            .type( Value.INTEGER ) );
        // The filler is 95 spaces, which brings the record to its full width.
        add( new FixedColumn( FILLER34, StringUtils.repeat( " ", 95 ) ) );
    }

}
