/*
 * Describes a fixed-width entry record in which every column after the leading processing marker
 * has a pinned width, and these widths sum to 127 characters. The columns hold file and
 * application numbers, client identification, a date range, a password, the last block and page
 * numbers, a 14-character version id and a 53-space filler. Literal columns fix the prima nota
 * page at 001, the correction marker at a space and special processing at 1.
 */
package com.cyteto.v20.thirdparty.datev.kne.records;

import com.cyteto.v20.datastore.text.ColumnDefinitions;
import com.cyteto.v20.datastore.text.fixed.BooleanColumn;
import com.cyteto.v20.datastore.text.fixed.DateColumn;
import com.cyteto.v20.datastore.text.fixed.FixedColumn;
import com.cyteto.v20.datastore.text.fixed.FixedFormatRecord;
import com.cyteto.v20.datastore.text.fixed.NumberColumn;
import com.cyteto.v20.datastore.text.fixed.TextColumn;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.thirdparty.datev.DatevEncoding;
import com.cyteto.v20.util.StringUtils;

public class EV01_Entry extends FixedFormatRecord implements ColumnDefinitions {

    public final static String PROCESSING_MARKER = "ProcessingMarker";
    public final static String FILE_NUMBER = "FileNumber";
    public final static String APPLICATION_NUMBER = "ApplicationNumber";
    public final static String SHORT_NAME = "ShortName";
    public final static String CONSULTANT_NUMBER = "ConsultantNumber";
    public final static String CLIENT_NUMBER = "ClientNumber";
    public final static String STATEMENT_NUMBER = "StatementNumber";
    public final static String DATE_FROM = "DateFrom";
    public final static String DATE_TO = "DateTo";
    public final static String PRIMA_NOTA_PAGE = "PrimaNotaPage";
    public final static String PASSWORD = "Password";
    public final static String LAST_BLOCK_NUMBER = "LastBlockNumber";
    public final static String LAST_PRIMA_NOTA_PAGE = "LastPrimaNotaPage";
    public final static String CORRECTION_MARKER = "CorrectionMarker";
    public final static String SPECIAL_PROCESSING = "SpecialProcessing";
    public final static String VERSION_ID = "VersionId";
    public final static String FILLER76 = "Filler76";


    public EV01_Entry() {

        super( new DatevEncoding() );

        // The marker is read when it is v, V or * and written as V or *.
        add( new BooleanColumn( PROCESSING_MARKER, "v|V", "\\*", "V", "*", null ) );
        add( new NumberColumn( FILE_NUMBER, "00000" ).fix( 5 ).type( Value.INTEGER ) );
        add( new NumberColumn( APPLICATION_NUMBER, "00" ).fix( 2 ).type( Value.INTEGER ) );
        add( new TextColumn( SHORT_NAME, ".." ).fix( 2 ) );
        // Unlike the file, application and last block numbers, these three columns and the last
        // prima nota page have no INTEGER type set.
        add( new NumberColumn( CONSULTANT_NUMBER, "0000000" ).fix( 7 ) );
        add( new NumberColumn( CLIENT_NUMBER, "00000" ).fix( 5 ) );
        add( new NumberColumn( STATEMENT_NUMBER, "000000" ).fix( 6 ) );
        // The start date takes 10 characters, with four leading zeros before ddMMyy, while the end
        // date uses the plain 6-character ddMMyy form. A null date becomes blanks of the same
        // width.
        add( new DateColumn( DATE_FROM,   "0000\\d{6}", "0000ddMMyy" ).fix( 10 ).onNull( "          " ) );
        add( new DateColumn( DATE_TO,     "\\d{6}",     "ddMMyy"     ).fix( 6 ).onNull( "      " ) );
        add( new FixedColumn( PRIMA_NOTA_PAGE, "001" ) );
        add( new TextColumn( PASSWORD, ".{4}" ).fix( 4 ) );
        add( new NumberColumn( LAST_BLOCK_NUMBER, "00000" ).fix( 5 ).type( Value.INTEGER ) );
        add( new NumberColumn( LAST_PRIMA_NOTA_PAGE, "000" ).fix( 3 ) );
        add( new FixedColumn( CORRECTION_MARKER, " " ) );
        add( new FixedColumn( SPECIAL_PROCESSING, "1" ) );
        add( new TextColumn( VERSION_ID, "." + "{14}" ).fix( 14 ) );
        add( new FixedColumn( FILLER76, StringUtils.repeat( " ", 53 ) ).fix( 53 ) );

    }

}
