/*
 * Identifies a figure by an expression string alone: equality and hash depend only on that string,
 * and createFactory parses it into an ExpressionFigureFactory. If parsing fails, the error is
 * logged and the shared NullFactory is returned instead. Document type, figure source and figure
 * type are all reported as null, and doCache returns false.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.parser.report.ParseException;

public class ExpressionFigureId implements FigureId {
    
    private String expression;
    
    
    public ExpressionFigureId( String expression ) {
        this.expression = expression;
    }
    
    
    @Override
    public String getDocumentType() {
        return null;
    }

    @Override
    public FigureSource getFigureSource() {
        return null;
    }

    @Override
    public FigureType getFigureType() {
        return null;
    }

    @Override
    public boolean equals( Object o ) {
        if( o instanceof ExpressionFigureId ) {
            return J.equal( this.expression, ((ExpressionFigureId)o).expression );
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null expression hashes to 0, so two ids that both hold null expressions still land in
        // the same hash bucket.
        return expression == null ? 0 : expression.hashCode();
    }

    public FigureFactory createFactory() {
        try {
            // The factory gets a new id built from the same expression rather than this instance.
            ExpressionFigureId figureId = new ExpressionFigureId( expression );
            return new ExpressionFigureFactory(Expression.parse( expression ), figureId);
        } catch( ParseException ex ) {
            BsmLogger.logger.fatal( "Error parsing expression based figure: " + expression, ex );
            // Callers always get a factory back; NULL_FACTORY answers every create with an
            // InvalidFigureName result.
            return NullFactory.NULL_FACTORY;
        }
    }

    @Override
    public boolean doCache() {
        return false;
    }
    
    
    @Override
    public String toString() {
        return "expression " + expression;
    }
    
    
}
