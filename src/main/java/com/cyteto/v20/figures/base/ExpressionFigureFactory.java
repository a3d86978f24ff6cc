/*
 * Computes a figure by evaluating an Expression against the figure parameter and the application's
 * values, and wraps the outcome in a result stamped with the current time. Initial totals use a
 * total, non-flat parameter with a zero maximum age. Flat figures and bulk creation are not
 * supported.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;
import java.util.Date;

public class ExpressionFigureFactory implements FigureFactory {

	private Expression expression;
	private FigureId id;

	public ExpressionFigureFactory(Expression expression,
			FigureId figureId) {
		this.expression = expression;
		this.id = figureId;
	}

	@Override
	public Result create(String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		Document document = figureParam.getDocument();
		FigureParamId paramId = figureParam.getId();
		// The result id pairs this factory's figure id with the parameter's id, so two equal
		// parameters lead to equal result ids.
		ResultId resultId = new SimpleResultId( id, paramId );
		Value value = eval(document, figureParam, maxAge);
		// The timestamp is the evaluation time, not a time taken from the expression's own dated
		// value.
		DatedValue datedValue = new SimpleDatedValue( value, new Date() );
		return new BasicResult( resultId, datedValue );
	}
	
	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		FigureAgeDefinition age = new FigureAgeDefinition(0.0);
		FigureParam param = BasicParam.total(document, false);
		// The returned value may be null when the expression gives nothing or the document cannot
		// be read.
		return new InitialTotalResult( id, documentId, eval( document, param, age ) );
	}
	
	private Value eval( Document document, FigureParam param, FigureAgeDefinition age ) {
		Application application = document.getApplication();
		try {
			// The expression gets a null first argument and false for its flag, together with the
			// parameter, the age limit and the application values. A null dated value and a dated
			// value without a value both give null.
			DatedValue datedValue = expression.eval( null, param, false, age, application.getApplicationValues() );
			if( datedValue==null || datedValue.getValue()==null ) {
				return null;
			}
			else {
				return datedValue.getValue();
			}
		}
		catch( AccessException e ) {
			// document is not readable, no value
			return null;
		}
	}

	@Override
	public FigureId getFigureId() {
		return id;
	}

	@Override
	public boolean supportsFlatFigure() {
		// Returning false tells callers that this factory does not compute flat variants.
		return false;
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
