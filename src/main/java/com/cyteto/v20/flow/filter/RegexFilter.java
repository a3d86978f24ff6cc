package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.util.textsearch.RegexReplacer;
import com.cyteto.v20.util.textsearch.RegexUtils;

import java.util.regex.Pattern;

/**
 * Regex-based field manipulation.
 * All matches of the given regex in the value of the given field
 * are replaced using a replacer, and the result is written back
 * to the field as a string.
 */
public class RegexFilter extends PostFixFilter {

    /** Replacer applied to each of the matches */
    private RegexReplacer replacer;

    /** Regular expression to analyze input string */
    private Pattern pattern;

    /** field to be filtered */
    private String fieldName;


    /**
     * Constructor
     *
     * @param fieldName     source field to be analyzed
     * @param regex         regular expression to treat the field with
     * @param replacer      replacement action applied to each match
     */
    public RegexFilter(
            Target target,
            String fieldName,
            String regex,
            RegexReplacer replacer) {
        super( target );
        this.fieldName = fieldName;
        this.replacer = replacer;

        // A bad regex fails here, at construction, rather than per item.
        pattern = Pattern.compile( regex );
    }


    /**
     * Simple version of regex filter, where all matching
     * elements are replaced with a fixed string.
     *
     * @param target            This one is executed upon completion of this filter
     * @param fieldName         To be modified field
     * @param regex             Regular expression to treat the field with
     * @param replacement       String to replace each individual match with
     */
    public RegexFilter(
            Target target,
            String fieldName,
            String regex,
            String replacement) {
        this( target, fieldName, regex,
                new RegexUtils.FixedReplacer( replacement ));
    }



    @Override
    protected void postFilter(DataItem result, FlowContext context) {
        // The field is read as its string form, so a value of any type comes back as a string.
        String text = ""+result.get( fieldName );
        text = RegexUtils.replaceAll(
                pattern, text, replacer, true ).toString();
        // The result is always stored as a string value, whatever the field's type was before.
        result.set( fieldName, new Value( text ));
    }

}
