/*
 * Collects a set of value ranges for each field and turns them into datastore queries.
 * createQueries() asks RangeCombinator to split each field's ranges into groups sized so that one
 * query holds at most 30 ranges across all fields. It then builds one query per combination of one
 * group per field, where each field's group becomes an OR of its range conditions. add() merges
 * another iterator's fields into this one by name.
 */
package com.cyteto.v20.consolidator.optimizer;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.Ranges;

import java.util.ArrayList;
import java.util.List;

/**
 * An OptimizedIterator based on sets of ranges per field
 */
public class OptimizedIterator {

    /**
     * Parallel to rangesForFields: the field name at index i owns the ranges at index i.
     */
    private List<String> fields = new ArrayList<String>();
    private List<Ranges<Value>> rangesForFields = new ArrayList<Ranges<Value>>();

    /**
     * Appends without checking for an existing entry of the same field, and stores the given
     * Ranges object itself.
     */
    public void addRanges( String field, Ranges<Value> ranges ) {

        fields.add( field );
        rangesForFields.add( ranges );

    }


    public List<Query> createQueries() {

        List<Query> result = new ArrayList<Query>();

        // Create list of number of different ranges per field
        int[] ranges = new int[ rangesForFields.size() ];
        for ( int i = 0; i < ranges.length; i++ ) {

            ranges[ i ] = rangesForFields.get( i ).size();

        }


        // Find all possible combinations (with a limited overall number of combined ranges)
        boolean AND = true;
        boolean OR = false;
        // Throws a RuntimeException when there are more than 30 fields. With range counts {20,
        // 20}, the first field may hold min(20, 30-1)=20 ranges per group, which leaves 10, so the
        // second field is split into groups 0..9 and 10..19.
        RangeCombinator combinator = new RangeCombinator( ranges, 30 );
        while ( combinator.hasNext() ) {

            // Create a query for the current combination
            Query query = new Query( "" );
            // One list per field, in field order, holding Integer indexes into that field's
            // Ranges.
            List[] indexes = combinator.next();
            for ( int i = 0; i < indexes.length; i++ ) {

                // Get the field name
                String field = fields.get( i );

                // Get the possible ranges for the current field
                Ranges<Value> rangesForField = rangesForFields.get( i );

                // The expressions of the ranges for the current field
                List<QueryExpression> subExpressions = new ArrayList<QueryExpression>();

                // Create the expression from the indexed ranges
                for ( int s = 0; s < indexes[ i ].size(); s++ ) {

                    int rangeIndex = ( (Integer) ( indexes[ i ].get( s ) ) ).intValue();
                    Range<Value> range = rangesForField.get( rangeIndex );

                    // When both bounds are usable, equal bounds become a single '=' test, so [5,5]
                    // gives field = 5; otherwise [5,10) gives field >= 5 and field < 10, joined
                    // with the AND flag.
                    if ( range.getLowValue() != null && !range.getLowValue().isNull() && range.getHighValue() != null && !range.getHighValue().isNull() ) {

                        if ( range.getLow().compareTo( range.getHigh() ) == 0 ) {

                            subExpressions.add( Query.exp( field, "=", range.getLowValue() ) );

                        } else {

                            String lowOp = range.getLow().isInclusive() ? ">=" : ">";
                            String highOp = range.getHigh().isInclusive() ? "<=" : "<";
                            QueryExpression lowExp = Query.exp( field, lowOp, range.getLowValue() );
                            QueryExpression highExp = Query.exp( field, highOp, range.getHighValue() );
                            subExpressions.add( new QueryExpression( AND, lowExp, highExp ) );

                        }

                    } else if ( range.getLow() != null && !range.getLowValue().isNull() ) {

                        String lowOp = range.getLow().isInclusive() ? ">=" : ">";
                        subExpressions.add( Query.exp( field, lowOp, range.getLowValue() ) );

                    } else if ( range.getHigh() != null && !range.getHighValue().isNull() ) {

                        String highOp = range.getHigh().isInclusive() ? "<=" : "<";
                        subExpressions.add( Query.exp( field, highOp, range.getHighValue() ) );

                    }

                }

                // Create a combined OR query from the expressions
                if ( subExpressions.size() > 0 ) {

                    // A range with neither bound usable adds nothing, and a field whose group
                    // yields no expression adds no condition to this query.
                    QueryExpression[] subs = subExpressions.toArray( new QueryExpression[ subExpressions.size() ] );
                    QueryExpression expression = new QueryExpression( OR, subs );
                    query.add( expression );

                }

            }

            // Add this query
            result.add( query );

        }

        return result;

    }


    /**
     * Matching fields get the other iterator's ranges added into their existing Ranges object,
     * which changes that object; fields not yet present are appended and share the other
     * iterator's Ranges.
     */
    public void add( OptimizedIterator optimization ) {

        for ( int i = 0; i < optimization.fields.size(); i++ ) {

            String field = optimization.fields.get( i );
            Ranges<Value> ranges = optimization.rangesForFields.get( i );

            boolean found = false;
            for ( int j = 0; j < fields.size(); j++ ) {

                String existingField = fields.get( j );
                // Checks every entry, so duplicate entries of one field each receive the ranges.
                if ( existingField.equals( field ) ) {

                    Ranges<Value> existingRanges = rangesForFields.get( j );
                    existingRanges.addAll( ranges );
                    found = true;

                }

            }

            if ( !found ) {

                addRanges( field, ranges );

            }

        }

    }


}
