/*
 * A line-break token with one flag, breakInsideCell, which is false unless set. TokenStream.flush
 * writes plain instances of it when it flattens tables into text.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.Token;

/**
 * Indicates a line break.
 *
 * The default value of this token's attribute breakInsideCell is false.
 *
 */
public class LineBreak extends Token {

    private static final long serialVersionUID = 1L;

    private boolean breakInsideCell = false;

    public boolean getBreakInsideCell () {
        return breakInsideCell;
    }

    public void setBreakInsideCell ( boolean breakInsideCell ) {
        this.breakInsideCell = breakInsideCell;
    }

    public LineBreak () {}

    public LineBreak ( boolean breakInsideCell ) {
        setBreakInsideCell( breakInsideCell );
    }

    /**
     * Compares only the flag, so new LineBreak() equals new LineBreak(false); null or any other
     * type gives false through the instanceof test.
     */
    @Override
    public boolean equals ( Object o ) {
        if ( o instanceof LineBreak )
            return breakInsideCell == ( (LineBreak) o ).breakInsideCell;
        else
            return false;
    }

}
