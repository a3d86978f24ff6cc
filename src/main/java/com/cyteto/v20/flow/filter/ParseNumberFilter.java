package com.cyteto.v20.flow.filter;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Filter that that parses a string field into a (double) number.
 * If the source value cannot be treated as a number, an error
 * is logged, and the target field is left unchanged.
 * The numeric value is stored in a numeric field.
 */
public class ParseNumberFilter extends PostFixFilter {

    /** Number format to use for parsing */
    private NumberFormat numberFormat;

    /** field to read text from */
    private String sourceField;

    /** field to write number to */
    private String targetField;


    /**
     * Constructor
     *
     * @param target            The target to be executed when the filter is finished
     * @param numberFormat      Number format to be used
     * @param sourceField       Field to read text from
     * @param targetField       Field to write number to
     */
    public ParseNumberFilter(
            Target target,
            String sourceField,
            String targetField,
            NumberFormat numberFormat) {
        super( target );
        this.numberFormat = numberFormat;
        this.sourceField = sourceField;
        this.targetField = targetField;
    }



    @Override
    protected void postFilter(DataItem result, FlowContext context) {
        // Text is the field's string form; NumberFormat may parse only a leading part, so "12abc"
        // gives 12.
        String text = ""+result.get( sourceField );
        try {
            // NumberFormat is not thread safe, so this filter must not run on several threads at
            // once.
            Number number = numberFormat.parse( text );
            // Integers and decimals alike are stored as double.
            result.set( targetField, new Value( number.doubleValue() ));

        } catch (ParseException ex) {
            context.getLog().log(
                    LogLevel.ERROR,
                    new LocalizedString(
                            "Flow",
                            "Error parsing '" + text + "'" ),
                    ex );
        }
    }

}
