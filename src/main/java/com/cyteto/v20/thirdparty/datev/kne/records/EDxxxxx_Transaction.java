package com.cyteto.v20.thirdparty.datev.kne.records;

import com.cyteto.v20.datastore.text.ColumnDefinitions;
import com.cyteto.v20.datastore.text.fixed.DateColumn;
import com.cyteto.v20.datastore.text.fixed.FixedColumn;
import com.cyteto.v20.datastore.text.fixed.FixedFormatRecord;
import com.cyteto.v20.datastore.text.fixed.NumberColumn;
import com.cyteto.v20.datastore.text.fixed.TextColumn;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.thirdparty.datev.DatevEncoding;
import com.cyteto.v20.util.text.DatevDateFormat;
import com.cyteto.v20.util.text.ExtendedDecimalFormat;

import java.util.Date;

public class EDxxxxx_Transaction extends FixedFormatRecord implements ColumnDefinitions {


    public final static String TURNOVER = "Turnover";
    public final static String TRANSACTION_KEY = "TransactionKey";
    public final static String CONTRA_ACCOUNT = "ContraAccount";
    public final static String INVOICE_NUMBER = "InvoiceNumber";
    public final static String DUE_DATE = "DueDate";
    public final static String DATE = "Date";
    public final static String ACCOUNT = "Account";
    public final static String COST1 = "Cost1";
    public final static String COST2 = "Cost2";
    public final static String COST_AMOUNT = "CostAmount";
    public final static String REBATE = "Rebate";
    public final static String TRANSACTION_TEXT = "TransactionText";
    public final static String EU_ID = "EUId";
    public final static String EU_VAT_RATE = "EUVatRate";
    public final static String TURNOVER_CURRENCY = "TurnoverCurrency";
    public final static String BASE_CURRENCY_AMOUNT = "BaseCurrencyAmount";
    public final static String BASE_CURRENCY = "BaseCurrency";
    public final static String EXCHANGE_RATE = "ExchangeRate";
    public final static String ADD_INFO_ART = "AdditionalInfoArt";
    public final static String ADD_INFO_CONT = "AdditionalInfoCont";
    public final static String END_OF_RECORD = "EndOfRecord";


    /**
     * Characters accepted in the invoice number and the due date: digits, ASCII letters, the
     * German umlauts and ß, and $ % & * + - /. Each of those columns takes 1 to 12 of them.
     */
    private final static String MISC_ALLOWED = "[0-9a-zA-ZäöüÄÖÜß\\$%&\\*\\+\\-/]";

    /**
     * The same DatevDateFormat instance that the DATE column uses, kept so that setContextDate can
     * reach it after construction.
     */
    private DatevDateFormat datevDateFormat;


    public EDxxxxx_Transaction() {

        super( new DatevEncoding() );

        // The sign is always written. The positive and negative patterns are each 13 characters
        // long, matching max( 13 ), and a null turnover becomes +000.
        add( new NumberColumn( TURNOVER, new ExtendedDecimalFormat( "+#########000;-#########000", 100.0 ) ).
             max( 13 ).onNull( "+000" ) );

        add( new NumberColumn( TRANSACTION_KEY, "#0" ).start( "l" ).max( 2 )
             .type( Value.INTEGER ).opt() );

        // The pattern excludes ½ (\xBD), ¾ (\xBE) and d, the start markers of the invoice number,
        // due date and date columns that may follow, so the account number cannot run into them.
        add( new NumberColumn( CONTRA_ACCOUNT, "########0" ).pattern( "[^\\xBD\\xBEd]*" ).
             start( "a" ).max( 9 ).type( Value.INTEGER ) );

        add( new TextColumn( INVOICE_NUMBER, MISC_ALLOWED + "{1,12}" ).
             start( "½" ).end( "\u001c" ).max( 12 ).opt() );

        add( new TextColumn( DUE_DATE, MISC_ALLOWED + "{1,12}" ).
             start( "¾" ).end( "\u001c" ).max( 12 ).opt() );

        // The ddMM pattern carries no year. The format object is kept in a field so that
        // setContextDate can later give it a date to work against.
        DatevDateFormat ddf = new DatevDateFormat( "ddMM" );
        add( new DateColumn( DATE, "\\d{2,4}", ddf ).
             start( "d" ).max( 4 ).opt() );
        this.datevDateFormat = ddf;

        add( new NumberColumn( ACCOUNT, "########0" ).start( "e" ).max( 9 ).
             type( Value.INTEGER ).opt() );

        add( new TextColumn( COST1, ".{1,8}" ).start( "»" ).end( "\u001c" ).max( 8 ).opt() );
        add( new TextColumn( COST2, ".{1,8}" ).start( "¼" ).end( "\u001c" ).max( 8 ).opt() );

        add( new NumberColumn( COST_AMOUNT,
            new ExtendedDecimalFormat( "#########000", 100.0 ) ).start( "k" ).max( 11 ).opt() );

        add( new NumberColumn( REBATE,
            new ExtendedDecimalFormat( "########000", 100.0 ) ).start( "h" ).max( 10 ).opt() );

        add( new TextColumn( TRANSACTION_TEXT, ".*" ).start( "\u001e" ).end( "\u001c" ).max( 30 ).opt() );

        add( new TextColumn( EU_ID, "[^\\x1C]{1,15}" ).max( 15 ).
             start( "º" ).end( "\u001c" ).opt() );
        add( new NumberColumn( EU_VAT_RATE,
            new ExtendedDecimalFormat( "#000", 100.0 ) ).
             max( 4 ).start( "j" ).opt() );
        add( new TextColumn( TURNOVER_CURRENCY, "[A-Z]{1,3}" ).
             max( 3 ).start( "³" ).end( "\u001c" ).opt() );
        add( new NumberColumn( BASE_CURRENCY_AMOUNT,
            new ExtendedDecimalFormat( "#########000", 100.0 ) ).max( 12 ).
             start( "m" ).opt() );
        add( new TextColumn( BASE_CURRENCY, "[A-Z]{1,3}" ).
             max( 3 ).start( "´" ).end( "\u001c" ).opt() );
        add( new NumberColumn( EXCHANGE_RATE,
            new ExtendedDecimalFormat( "###0000000", 1000000.0 ) ).
             start( "n" ).max( 10 ).opt() );

        add( new TextColumn( ADD_INFO_ART, ".*" ).start( "·" ).end( "\u001c" ).max( 20 ).opt() );
        // This field's end sequence is followed by the record end 'y', since it is the last field.
        add( new TextColumn( ADD_INFO_CONT, ".*" ).
             start( "¸" ).end( "\u001c" ).max( 210 ).opt() );

        // The end marker comes after the additional-info fields, so the 'y' closes the record.
        add( new FixedColumn( END_OF_RECORD, "y" ) );

    }


    /**
     * Forwards the date to the format object held by the DATE column. Because it is the same
     * object, the call affects every later read or write done with this record instance.
     */
    public void setContextDate( Date date ) {
        this.datevDateFormat.setContextDate( date );
    }

}
