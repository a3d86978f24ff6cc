/*
 * Result key that pairs a figure id with a parameter id. The hash is computed once in the
 * constructor from a SimpleCompoundKey of both parts. The fields are never reassigned after that,
 * so the cached hash stays correct for the object's lifetime.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.util.SimpleCompoundKey;

public class SimpleResultId implements ResultId {

    private FigureId figureId;
    
    private FigureParamId figureParamId;
    
    private int hashCode;
    
    
    public SimpleResultId( FigureId figureId, FigureParamId figureParamId ) {
        this.figureId = figureId;
        this.figureParamId = figureParamId;
        // Cached because result ids serve as lookup keys; the figure and parameter ids should not
        // change after this point, or the cached hash stops matching their contents.
        this.hashCode = new SimpleCompoundKey( figureId, figureParamId ).hashCode();
    }


    @Override
    public FigureId getFigureId() {
        return figureId;
    }

    
    @Override
    public FigureParamId getParamId() {
        return figureParamId;
    }

    
    @Override
    public int hashCode() {
        return hashCode;
    }

    
    @Override
    public boolean equals( Object obj ) {
        // Any ResultId implementation can compare equal here, not only SimpleResultId, because the
        // check reads the other id through its interface getters.
        if( !( obj instanceof ResultId ) ) return false;
        ResultId other = (ResultId)obj;
        return other.getFigureId().equals( this.figureId )
                && other.getParamId().equals( this.figureParamId );
    }

    
    @Override
    public String toString() {
        // Both parts must be non-null for toString to work; they are joined with a single space.
        return figureId.toString() + " " + figureParamId.toString();
    }
    
    
}
