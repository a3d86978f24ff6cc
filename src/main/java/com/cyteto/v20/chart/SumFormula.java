/*
 * Combines the numbers of the formula's selection, taken in selection order, into one value chosen
 * by op. COUNT reports positions, and the other ops fold the operands left to right starting from
 * the first one.
 */
package com.cyteto.v20.chart;

public class SumFormula
extends
    Formula
{

    public static final int ADD   = 1;

    public static final int SUB   = 2;

    public static final int MUL   = 3;

    public static final int DIV   = 4;

    public static final int MIN   = 5;

    public static final int MAX   = 6;

    public static final int AVG   = 7;

    public static final int COUNT = 8;

    protected int           op;


    public SumFormula()
    {
        op = ADD;
    }


    public SumFormula( int op )
    {
        this.op = op;
    }


    public void compute( Cell cell )
    {
        super.compute( cell );

        double result = 0.0;

        int count = selection.cellCount();

        // Counts every position in the selection, including empty cells.
        if ( op == COUNT )
        {
            cell.setValue( count );
            return;
        }

        for ( int i = 0; i < count; i++ )
        {
            double operand = selection.numberAt( i, cell );

            // The first operand seeds the result, so SUB gives first minus the rest: 10, 2 and 5
            // give 3. An empty selection leaves 0.0 for every op but AVG.
            if ( i == 0 )
            {
                result = operand;
            }
            else
            {
                switch ( op )
                {
                    case ADD:
                    case AVG:
                        {
                            result += operand;
                            break;
                        }

                    case SUB:
                        {
                            result -= operand;
                            break;
                        }

                    case MUL:
                        {
                            result *= operand;
                            break;
                        }

                    case DIV:
                        {
                            // A zero divisor is skipped and leaves the result as it was.
                            if ( operand != 0.0 )
                            {
                                result /= operand;
                            }

                            break;
                        }

                    case MIN:
                        {
                            result = ( operand < result ) ? operand : result;
                            break;
                        }

                    case MAX:
                        {
                            result = ( operand > result ) ? operand : result;
                            break;
                        }
                }
            }
        }

        if ( op == AVG )
        {
            // With an empty selection this is 0.0/0, which gives NaN.
            result /= count;
        }

        cell.setValue( result );
    }
}
