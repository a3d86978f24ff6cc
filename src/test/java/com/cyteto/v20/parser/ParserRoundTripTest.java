/*
 * Round-trip tests for the query and expression parsers. A Query built in code is written with
 * toIdql, parsed back through QueryParser, and must write the same text again. An Expression's
 * toString is parsed by ExpressionParser and compared on text and on bracket display. Two helpers
 * wrap the parsers so each test passes only strings, and two further tests give malformed input to
 * each parser and expect that parser's own ParseException.
 */
package com.cyteto.v20.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.ExpressionOperator;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.parser.query.QueryParser;
import com.cyteto.v20.parser.report.ExpressionParser;

import java.io.StringReader;

import org.junit.Test;

/**
 * The parsers read back what Query.toIdql and Expression.toString write.
 */
public class ParserRoundTripTest {

    /**
     * Ends the input with a newline before one_line reads one line of query text, and turns
     * localized mode off before parsing, because the result is compared with toIdql output.
     */
    private static Query parseQuery( String idql ) throws com.cyteto.v20.parser.query.ParseException {
        QueryParser parser = new QueryParser( new StringReader( idql + "\n" ) );
        parser.setLocalizedMode( false );
        return parser.one_line( null );
    }

    /**
     * Parses the text with parseLine; failures come as the report package's ParseException, which
     * is a different class from the query parser's.
     */
    private static Expression parseExpression( String text ) throws com.cyteto.v20.parser.report.ParseException {
        return new ExpressionParser( new StringReader( text ) ).parseLine();
    }

    @Test
    public void queryRoundTrip() throws Exception {
        // Builds one expression of each kind toIdql must write: a plain comparison, nested or/and
        // with a negated term, a field-to-field comparison, a links-to expression, a user-input
        // value with a subtraction operand, and a negative literal, plus distinct and two sort
        // orders.
        Query query = new Query();
        query.setDatastore( "DS" );
        query.addType( "TypeA" );
        query.addType( "TypeB" );
        query.setDistinct( true );
        query.add( Query.exp( "x", "=", new Value( 1L ) ) );
        query.add( Query.or( Query.exp( "Name", "like", new Value( "hans" ) ),
            Query.and( Query.exp( "b", ">=", new Value( 2.5 ) ), Query.not( Query.exp( "City", "=", new Value( "Bonn" ) ) ) ) ) );
        query.add( Query.exp( "Total", "<=", "Order.Total" ) );
        query.add( new QueryExpression( Value.LINKS_TO, "Order.Customer", "Customer" ) );
        QueryExpression input = Query.exp( "Date", ">", new Value( "$$$USERINPUT$$$:$Today" ) );
        // SUB and operand 7 add arithmetic to the compared value; the parsed query must return the
        // same operator at index 4.
        input.setExpressionOperator( ExpressionOperator.SUB );
        input.setExpressionOperand( new Value( 7L ) );
        query.add( input );
        query.add( Query.exp( "d", "!=", new Value( -4L ) ) );
        query.descend( "TypeA.Date" );
        query.ascend( "Name" );

        String idql = query.toIdql();
        Query parsed = parseQuery( idql );
        // Comparing the text checks the whole query at once. The asserts after it check single
        // parts the text could hide: index 4 is the user-input expression, and index 5 keeps its
        // minus sign as a long.
        assertEquals( idql, parsed.toIdql() );
        assertEquals( "DS", parsed.getDatastore() );
        assertEquals( 6, parsed.size() );
        assertEquals( ExpressionOperator.SUB, parsed.get( 4 ).getExpressionOperator() );
        assertEquals( "$$$USERINPUT$$$:$Today", parsed.get( 4 ).getValue().stringValue() );
        assertEquals( -4L, parsed.get( 5 ).getValue().longValue() );
        // Walks expression 1 (the or), its second operand (the and), and that one's second
        // operand, which was wrapped in Query.not and must come back with negate set.
        assertTrue( parsed.get( 1 ).subExpressions.get( 1 ).subExpressions.get( 1 ).negate );
    }

    @Test
    public void expressionRoundTrip() throws Exception {
        // Mixes a field path, a float literal, a unary minus on a variable, a negative long
        // literal and a function call, so toString must place brackets that the parser then reads
        // back.
        Expression expression = new Expression(
            new Expression( new Expression( "Customer.Amount" ), "*", new Expression( new Value( 1.5 ) ) ), "-",
            new Expression( new Expression( "-", new Expression( "$rate" ) ), "+", new Expression( new Value( -3L ) ) ) );
        Expression text = new Expression( new Expression( "lower", new Expression( "Name" ) ), "+", new Expression( new Value( "x" ) ) );

        for ( Expression original : new Expression[] { expression, text } ) {
            Expression parsed = parseExpression( original.toString() );
            assertEquals( original.toString(), parsed.toString() );
            // Besides the text, the bracket display of the top expression must survive the parse.
            assertEquals( original.showBrackets(), parsed.showBrackets() );
        }
    }

    @Test( expected = com.cyteto.v20.parser.query.ParseException.class )
    public void malformedQuery() throws Exception {
        // A doubled = operator after the type must be refused by the query parser.
        parseQuery( "Invoice : x = = 1" );
    }

    @Test( expected = com.cyteto.v20.parser.report.ParseException.class )
    public void malformedExpression() throws Exception {
        // A binary operator directly followed by another one is not a valid expression.
        parseExpression( "a + * b" );
    }
}
