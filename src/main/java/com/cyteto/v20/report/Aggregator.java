package com.cyteto.v20.report;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.util.MathUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * Accumulates per-column aggregates over report rows; when groupColumn is set, a change of group
 * value moves the running aggregates into totals and starts over.
 */
public class Aggregator implements Serializable {

    /**
     * All defined aggregation functions.
     */
    public enum Type {
        AGG_NO,
        AGG_SUM,
        AGG_AVG,
        AGG_MIN,
        AGG_MAX,
        AGG_FORMULA,
        AGG_COUNT
    };
    
    /**
     * Get Type-Name by it's given byte-value
     *
     * @param aggregateByteValue byte-Value of Aggregation function
     *
     * @return Agg_Type of given byte-Value
     */
    public static Type aggregateName(byte aggregateByteValue){
    	// Only codes 1 to 4 are mapped; every other byte, formula and count included, gives
    	// AGG_NO.
    	if (aggregateByteValue==1) return Type.AGG_SUM;
    	else if (aggregateByteValue==2) return Type.AGG_AVG;
    	else if (aggregateByteValue==3) return Type.AGG_MIN;
    	else if (aggregateByteValue==4) return Type.AGG_MAX;
    	else return Type.AGG_NO;
    }

    private static final long serialVersionUID = 1L;

    /**
     Aggregates.
     */
    private Value[] aggregates;
    /**
     * Per column: true once any cell of the current group was access denied, so its result shows
     * the caption.
     */
    private boolean[] accessDenied;

    /**
     Summe, bzw. Aggregat, das den aktuellen Wert, wenn auslst von der
     Gruppierungsspalte.
     */
    private Value[] totals;
    private boolean[] accessDeniedTotals;

    private Aggregator parent;

    /**
     * Rows seen in the current group; used as the value for counts.
     */
    private int count;

    /**
     * Per column: cells that entered the current group's average; the divisor weight for averages.
     */
    private int[] valueCounts;

    /**
     Gruppierungsspalte.
     */
    private int groupColumn;

    /**
     Letzter Wert in der Gruppierungsspalte.
     */
    private Value lastGroupValue;


    /**
     Definition.
     */
    private ReportDefinition definition;


    private Value totalGroupValue = null;

    private Value[] results;

    private Map<String, Value> globalVariables;

    private boolean pageBreak;

    /**
     Text to be shown if return value is not accesible due to access rights.
     */
    private Value accessDeniedCaption;


    /// Constructor
    public Aggregator(
        Application application,
        Aggregator parent,
        ReportDefinition definition,
        int groupColumn,
        boolean pageBreak
    ) {

        this.parent = parent;
        this.definition = definition;
        this.groupColumn = groupColumn;
        this.pageBreak = pageBreak;
        this.globalVariables = application.getApplicationValues();

        accessDeniedCaption = new Value(
            application.getCaption( "Access", "Access denied" ) );

        aggregates = new Value[ definition.size() ];
        totals = new Value[ definition.size() ];
        accessDeniedTotals = new boolean[ definition.size() ];
        this.accessDenied = new boolean[ definition.size() ];
        valueCounts = new int[ definition.size() ];
        for ( int i = 0; i < definition.size(); i++ ) {
            accessDenied[i] = false;
            accessDeniedTotals[i] = false;
        }
        count = 0;
    }

    public Aggregator(
        Application application,
        Aggregator parent,
        ReportDefinition definition
    ) {
        this( application, parent, definition, -1, false );
    }

    public void aggregate( Row row, Report report ) {
        results = null;

        // -1 means no grouping; aggregates then run over all rows and getResults reads them
        // directly.
        if ( groupColumn != - 1 ) {
            ReportCell cell = row.get( groupColumn );
            Value groupValue = cell.getValue();
            // The formatted value wins, so groups break on what is displayed, not on the raw
            // value.
            if (cell.getFormattedValue() != null) groupValue = cell.getFormattedValue();

            // A group closes when the value changes, or when the parent group just closed, so a
            // parent break also closes every subgroup.
            if( ( lastGroupValue != null &&
                  ! lastGroupValue.equals( groupValue ) ) ||
                ( parent != null && parent.hasTotal() ) ) {

                // On the first row lastGroupValue is null; this branch is then reached only by a
                // parent break.
                totalGroupValue = new Value( lastGroupValue );

                // Summe aktualisieren
                for ( int i = 0; i < definition.size(); i++ ) {
                    if ( aggregates[ i ] != null ) {
                        totals[ i ] = new Value( aggregates[ i ] );
                    }
                    else {
                        totals[ i ] = null;
                    }
                    accessDeniedTotals[ i ] = accessDenied[ i ];

                    aggregates[ i ] = null;
                    // Reset inside the loop only has an effect while definition.size() is above 0.
                    count = 0;
                    valueCounts[ i ] = 0;
                    accessDenied[ i ] = false;
                }
            }
            else {
                // Null here makes hasTotal false, so no subtotal is printed for this row.
                totalGroupValue = null;
                for ( int i = 0; i < definition.size(); i++ ) {
                    totals[ i ] = null;
                }
            }

            // Stored after the check, so the row that starts a new group also starts its
            // aggregates.
            lastGroupValue = groupValue;
        } // groupColumn

        for ( int i = 0; i < definition.size(); i++ ) {
            ReportColumn col = definition.get( i );

            // Hidden columns are never aggregated and their aggregates stay null.
            if ( col.isVisible() == false ) {
                continue;
            }

            ReportCell cell = row.get( i );
            Value v = cell.getValue();

            if ( col.getAggregate() != Type.AGG_NO &&
                 aggregates[ i ] == null &&
                 ( v != null || col.getAggregate() == Type.AGG_COUNT ) ) {

                // The aggregate is created with the type of the first non-null cell (an int for a
                // count that starts on a null cell); that type then picks the branch in sum.
                aggregates[ i ] = v != null ? new Value( v.getType() ) : new Value( Value.INTEGER );
            }

            if ( cell.getAccessDenied() == true ) {
                accessDenied[ i ] = true;
            }
            else {
                Type a = col.getAggregate();
                // aggregates[i] can still be null here if AGG_NO or all cells so far were null;
                // sum returns early for AGG_NO but not for other types.
                if ( sum( aggregates[ i ], v, a, a == Type.AGG_COUNT ? count : valueCounts[ i ] ) ) {
                    valueCounts[ i ]++;
                }

            }
        } // for i

        // Counted after the columns, so sum sees the number of earlier rows, e.g. 0 on the first
        // row.
        count++;
    } // aggregate



    /**
     * Called after the last row to close the final group; totals take the running aggregates.
     */
    public void end() {
        // Werte uebernehmen
        for ( int i = 0; i < definition.size(); i++ ) {
            if ( aggregates[ i ] != null ) {
                totals[ i ] = new Value( aggregates[ i ] );
            }
            else {
                totals[ i ] = null;
            }
            accessDeniedTotals[ i ] = accessDenied[ i ];
        }

        results = null;
        // Marks the last group as closed so hasTotal is true.
        totalGroupValue = lastGroupValue;
    } // end



    /**
     * Without grouping there is always a total, the grand total.
     */
    public boolean hasTotal() {
        if ( groupColumn == - 1 ) {
            return true;
        }
        else {
            return totalGroupValue != null;
        }
    } // hasTotal



    /**
     * Cached until the next aggregate or end call clears it.
     */
    public Value [] getResults() throws ApplicationException {
        if( results == null ) {
            results = new Value[ totals.length ];

            for( int i = 0; i < results.length; i++ ) {
                if( groupColumn == - 1 ) {
                    results[i] = createResult( i, aggregates );
                }
                else {
                    results[i] = createResult( i, totals );
                }
            } // for i
        }
        return results;
    } // getResults



    /**
     Create the value of a result.

     @param i Index of column/totals/aggregate value.
     @param totals Array with result values for different columns (e.g.
     totals or aggregates).
     @return result value for specified column.
     */
    private Value createResult( int i, Value [] totals )
    throws ApplicationException {

        // An access-denied column shows the caption instead of any value, formula included.
        if ( accessDeniedTotals[i] == true ) {
            return accessDeniedCaption;
        }

        ReportColumn col = definition.get( i );
        Type a = col.getAggregate();

        if( a == Type.AGG_FORMULA ) {
            Map<String, Value> variables = getGlobalVariables();

            // Columns are exposed as column_1, column_2, ..., one-based, e.g. totals[2] becomes
            // column_3.
            for ( int c = 0; c < totals.length; c++ ) {
                Value columnValue = totals[c];
                if( columnValue != null ) {
                    // Writes into the shared application values map, so these variables stay there
                    // after the call.
                    variables.put( "column_" + ( c + 1 ), columnValue );
                }
                else {
                    variables.remove( "column_" + ( c + 1 ) );
                }
            }

            DatedValue datedResult = null;
            Expression expression = col.getExpression();
            if ( expression != null ) {
                if ( expression.usesFields() == true ) {
                    throw new ApplicationException(
                        new LocalizedString(
                            "Report", "Formula in aggregation must no refer " +
                            "to document fields. Only column references " +
                            "(like $column_3 + $column_4) are allowed." ) );
                }

                try {
                    // The age limit of Double.MAX_VALUE means no value is too old; the last flag
                    // picks the non-international number format.
                    datedResult = expression.eval( null, null, true,
                        new FigureAgeDefinition( Double.MAX_VALUE ), variables,
                        ! definition.getInternational() );

                }
                catch ( AccessException ex ) {
                    // cannot occur (not using any fields!)
                }
            }
            if ( datedResult != null ) {
                return datedResult.getValue();
            }
            else {
                return null;
            }
        }
        else {
            return totals[i];
        }
    } // createResult



    /**
     * Returns whether the cell entered the total; skipped cells do not count for the average.
     */
    private boolean sum( Value total, Value cell, Type aggregation, int count ) {

    	// Formula columns are computed from totals in createResult, not summed per row.
    	if (aggregation==Type.AGG_NO || aggregation==Type.AGG_FORMULA) return false;
    	
        if (aggregation==Type.AGG_COUNT){
    		// count is the number of earlier rows, so count+1 includes the current row; null cells
    		// are counted too.
    		total.setValue(count+1);
    		return true;
    	}

        if ( cell == null || cell.isNull() ) {
            return false;
        }

        byte type = cell.getType();

        if( type == Value.INTEGER ) {
        	int tot=total.intValue();
        	int cel=cell.intValue();
        	if (aggregation==Type.AGG_SUM){
        		total.setValue( tot + cel );
        	}
        	else if (aggregation==Type.AGG_AVG){
        		// MathUtils.average gets the previous average, its row count and the new value;
        		// the total turns FLOAT so the running average keeps its fraction.
        		total.convertTo(Value.FLOAT);
        		total.setValue(MathUtils.average(total.doubleValue(), count, cel));
		    }
        	else if (aggregation==Type.AGG_MIN){
		      // The null checks follow the intValue call on total, so a null total has already
		      // thrown before they are reached.
		      if (cel<tot || total==null || total.isNull()) 
		    	  total.setValue(cel);
		    } 
        	else if (aggregation==Type.AGG_MAX){
		      if (cel>tot || total.isNull()) 
		    	  total.setValue(cel);
		    } 
        }
        else if( type == Value.FLOAT ) {
        	
        	double tot = total.doubleValue();
            double cel = cell.doubleValue();
            // Infinite values in floating point types
        	if ( Double.isInfinite( cel ) ) {
        	    return false;
            }
        	// NaN values in floating point types
        	if ( Double.isNaN( cel ) ) {
        	    return false;
            }
            if (aggregation==Type.AGG_SUM){
        		total.setValue( tot + cel );
        	}
        	else if (aggregation==Type.AGG_AVG){
        		total.setValue(MathUtils.average(tot, count, cel));
		    }
        	else if (aggregation==Type.AGG_MIN){
		      if (cel<tot || total==null || total.isNull()) 
		    	  total.setValue(cel);
		    } 
        	else if (aggregation==Type.AGG_MAX){
		      if (cel>tot || total.isNull()) 
		    	  total.setValue(cel);
		    } 
            
        }
        else if( type == Value.DATE || type == Value.DATETIME ) {
            /// Core value is the timestamp (long)
        	if (cell.stringValue()==null || cell.stringValue().trim().equals("")) return false;

        	long tot=total.longValue();
        	long cel=cell.longValue();
        	if (aggregation==Type.AGG_AVG){
        		// Keeps the average as a long, since millisecond timestamps do not fit an int.
        		total.setValue((long)MathUtils.average(tot, count, cel));
		    }
        	else if (aggregation==Type.AGG_MIN){
		      if (cel<tot || total==null || total.isNull()) 
		    	  total.setValue(cel);
		    } 
        	else if (aggregation==Type.AGG_MAX){
		      if (cel>tot || total.isNull()) 
		    	  total.setValue(cel);
		    } 
        }
        else if( type == Value.STRING || type == Value.DOCUMENT_LINK ) {
            /// Gemeinsame Aggregation fr Strings und Passwrter.

            String tot = total.stringValue();
            String cel = cell.stringValue();
            // Strings have no average: the first non-empty value is kept.
            if (aggregation==Type.AGG_AVG){ //AVERAGE nicht bei String, nur einfach 
            			if (tot == null || tot.trim().length() == 0)
            				total.setValue( cel );
            }  
            else if (aggregation==Type.AGG_SUM){
        		// Sum on strings concatenates, e.g. "a" then "b" gives "ab".
        		if ( tot == null || tot.trim().length() == 0 )
        			total.setValue( cel );
        		else
        			total.setValue( tot + cel );
        	}
            
        }
        return true;

    } // sum

    /**
     Retrieve the column number, that presents the data for value groups.
     This column is also 'touched' when printing aggregates in subgroups.
     */
    public int getGroupColumn() {
        return groupColumn;
    }

    /**
     Retrieve used total value group value (correspond to the latest
     total).
     */
    public Value getTotalGroupValue() {
        return totalGroupValue;
    } // getTotalGroupValue

    /**
     Retrieve most recent value of group column.
     */
    public Value getCurrentGroupValue() {
        return lastGroupValue;
    }

    private Map<String, Value> getGlobalVariables() {
        return globalVariables;
    }

    /**
     Whether there should be a page break at the end of the group.
     */
    public boolean getPageBreak() {
        return pageBreak;
    }
} // Aggregator
