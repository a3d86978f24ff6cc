/*
 * Computes a figure by running a script file as a class with a FigureContext that carries the
 * request. It then reads back whatever result the script put on that context. Initial totals are
 * computed the same way with a total, non-flat parameter and a zero maximum age. Bulk creation
 * yields null.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.util.TimePeriod;

import java.io.File;
import java.util.Collection;

public class BshFigureFactory implements FigureFactory {

	private File bshFile;
	private BshFigureId figureId;

	public BshFigureFactory( File bshFile, BshFigureId figureId ) {
		this.bshFile = bshFile;
		this.figureId = figureId;
	}

	@Override
	public Result create(String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		FigureContext context = new FigureContext( clientId, figureId, figureParam, figuresManager, maxAge );
		try {
			// A script exception is only logged. If the script set a result before failing, that
			// result is still returned. If it failed before setting one, the null check below
			// throws instead.
			BshUtils.runAsClass(bshFile, context);
		} catch (Exception ex) {
			BsmLogger.logger.fatal( "Error in execution of bsh based figure", ex );
		}
		Result result = context.getResult();
		if( result==null ) {
			throw new BsmRuntimeException( Loc.error( "Figure without result is not allowed '$0'", figureId ) );
		}
		return result;
	}
	
	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		// The total uses a zero maximum age, a non-flat total parameter, and the figures manager
		// and client id taken from the document itself.
		FigureAgeDefinition age = new FigureAgeDefinition(0.0);
		FigureParam param = BasicParam.total(document, false);
		Application application = document.getApplication();
		FiguresManager figuresManager = application.getComponentOfType(FiguresManager.class);
		Result result = create( document.getClientId(), param, figuresManager, age );
		Value value = null;
		// A result without a value gives an initial total with a null value rather than an error.
		if( result!=null && result.getValue()!=null ) {
			value = result.getValue().getValue();
		}
		return new InitialTotalResult( figureId, documentId, value );
	}

	@Override
	public FigureId getFigureId() {
		return figureId;
	}

	@Override
	public boolean supportsFlatFigure() {
		// Flat figures are reported as supported, in contrast to the expression factory.
		return true;
	}

	@Override
	public Collection<Result> createBulk(String clientId,
			FigureRange range, TimeInterval interval,
			Collection<Document> documents,
			Collection<TimePeriod> timePeriods,
			FiguresManager figuresManager, FigureAgeDefinition maxAge,
			boolean isFlat) {
		// bulk creation is not supported
		return null;
	}

}
