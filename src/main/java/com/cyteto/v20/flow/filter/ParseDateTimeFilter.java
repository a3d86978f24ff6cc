package com.cyteto.v20.flow.filter;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Filter that that parses a string field into a timestamp field.
 * Uses a date format, which is also able to extract the time for the
 * timestamp from.
 */
public class ParseDateTimeFilter extends PostFixFilter {

    /** Date format to use for parsing */
    private DateFormat dateFormat;

    /** field to read text from */
    private String sourceField;

    /** field to write timestamp to */
    private String targetField;


    /**
     * Constructor
     *
     * @param target            The target to be executed when the filter is finished
     * @param dateFormat        Date format to be used
     * @param sourceField       Field to read text from
     * @param targetField       Field to write timestamp to
     */
    public ParseDateTimeFilter(
            Target target,
            String sourceField,
            String targetField,
            DateFormat dateFormat) {
        super( target );
        this.dateFormat = dateFormat;
        this.sourceField = sourceField;
        this.targetField = targetField;
    }



    @Override
    protected void postFilter(DataItem result, FlowContext context) {
        // A missing field becomes its string form, which fails to parse and is only logged.
        String text = ""+result.get( sourceField );
        try {
            // DateFormat is not thread safe, so this filter must not run on several threads at
            // once.
            Date date = dateFormat.parse( text );
            result.set( targetField, new Value( date ));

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
