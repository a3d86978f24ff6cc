/*
 * Stateless fallback factory, returned for example by ExpressionFigureId when its expression fails
 * to parse. Both single-result methods return a BasicResult with a null id and a null value,
 * marked InvalidFigureName, which ResultType.isError counts as an error. createBulk and
 * getFigureId return null, and supportsFlatFigure is false. Because it holds no state, the single
 * NULL_FACTORY instance can be shared by every caller.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public class NullFactory implements FigureFactory {

    public static final FigureFactory NULL_FACTORY = new NullFactory();
    
    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        return new BasicResult( null, null, ResultType.InvalidFigureName );
    }

    @Override
    public boolean supportsFlatFigure() {
        return false;
    }

    @Override
    public FigureId getFigureId() {
        return null;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new BasicResult( null, null, ResultType.InvalidFigureName );
    }

    @Override
    public Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval, Collection<Document> documents,
            Collection<TimePeriod> timePeriods, FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat ) {
        return null;
    }

}
