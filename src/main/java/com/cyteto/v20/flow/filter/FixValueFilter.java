/*
 * Copies the item and writes each configured field/value pair onto the copy. Optionally, each
 * value's text is parsed as an expression and evaluated against the copy and the application
 * values. Parsed expressions are cached per field name for the life of the filter, so each field
 * is parsed at most once, even when its parse fails. Evaluation uses a total parameter built from
 * the copy when it is a Document, or from null otherwise.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Set fields to fixed values.
 *
 * Optionally, the fixed values are treated as expressions and
 * evaluated before being set.
 */
public class FixValueFilter extends PostFixFilter {

    private Map<String,Value> fixedValues;
    private boolean evaluateAsExpressions;
    /**
     * Keyed by field name rather than by expression text.
     */
    private Map<String,Expression> expressionCache = new HashMap<>();


    public FixValueFilter(Target target, Map<String,Value> fixedValues) {
        this( target, fixedValues, false );
    }

    public FixValueFilter(
            Target target,
            Map<String,Value> fixedValues,
            boolean evaluateAsExpressions) {
        super( target );
        this.fixedValues = fixedValues;
        this.evaluateAsExpressions = evaluateAsExpressions;
    }



    @Override
    protected void postFilter(DataItem result, FlowContext context) {
        Map<String,Value> variables = null;
        if ( evaluateAsExpressions ) {
            // The variables stay null when evaluation is off or the context has no application.
            variables = context.getApplication() == null ? null : context.getApplication().getApplicationValues();
        }
        // Built once per call and shared by every expression evaluated in the loop below.
        final FigureAgeDefinition maxAge = new FigureAgeDefinition( Double.MAX_VALUE );
        final FigureParam param = BasicParam.total( result instanceof Document ? (Document)result : null, false );

        for ( Map.Entry<String,Value> entry : fixedValues.entrySet()) {
            String field = entry.getKey();
            Value value = entry.getValue();

            // When evaluation is off, the expression did not parse or evaluation threw an
            // AccessException, the raw fixed value is set. An evaluation yielding no value sets null.
            if ( evaluateAsExpressions ) {
                Expression expression = getExpression( field, value, context );
                if ( expression != null ) {
                    try {
                        DatedValue datedValue = expression.eval(
                                null,
                                param,
                                false,
                                maxAge,
                                variables );
                        value = datedValue == null ? null : datedValue.getValue();
                    } catch (AccessException e) {
                        context.getLog().log(
                                LogLevel.ERROR,
                                new LocalizedString(
                                        "Flow",
                                        "Could not evaluate expression :'" + value + "'" ),
                                e );
                    }
                }
            }

            result.set( field, value );
        }
    }



    private Expression getExpression(String field, Value value, FlowContext context) {
        Expression expression = expressionCache.get( field );
        // The containsKey check tells a cached failed parse, stored as a null value, apart from a
        // field never seen before; get alone returns null for both.
        if ( expression == null && !expressionCache.containsKey( field )) {

            try {
                // The value is turned into text by string concatenation, so a null value is parsed
                // as the text "null".
                expression = Expression.parse( "" + value );
            }
            catch ( ParseException ex ) {
                context.getLog().log(
                        LogLevel.ERROR,
                        new LocalizedString(
                                "Flow",
                                "Invalid expression :'" + value + "'" ),
                        ex );
            }
            // failed parses are cached as null so they are not retried
            expressionCache.put( field, expression );
        }
        return expression;
    }



    /**
     * Writes into the map passed to the constructor, since the constructor keeps that reference,
     * so the caller's map changes too.
     */
    public void add( String field, Value value ) {
        fixedValues.put( field, value );
    }
}
