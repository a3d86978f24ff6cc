/*
 * Creates Result objects for one figure in three ways: a single result from a FigureParam, an
 * initial total from a document and its id, or a collection of results across documents and time
 * periods. Every creation path except createInitialTotal takes the FiguresManager and a
 * FigureAgeDefinition. The factory also reports its FigureId and whether it supports flat figures.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;

public interface FigureFactory {

    public Result create(
        String name,
        FigureParam param,
        final FiguresManager mgr,
        FigureAgeDefinition ageDefinition
    );


    /**
     * Whether flat figures are supported; createBulk takes a flat flag directly.
     */
    public boolean supportsFlatFigure();

    public FigureId getFigureId();

    public Result createInitialTotal( DocumentId id, Document document );

    /**
     * One call covers every combination of the given documents and periods for a single range and
     * interval.
     */
    public Collection<Result> createBulk(
        String name,
        FigureRange range,
        TimeInterval interval,
        Collection<Document> documents,
        Collection<TimePeriod> periods,
        final FiguresManager mgr,
        FigureAgeDefinition ageDefinition,
        boolean flat
    );

}
