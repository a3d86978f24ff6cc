/*
 * Holds one result plus a set of other results keyed by their figure id. The constructor registers
 * the object under its own figure id, so get with that id returns this object and iteration always
 * includes it.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BasicCompoundResult extends BasicResult implements Iterable<Result> {
	
	private Map<FigureId, Result> results = new HashMap<FigureId, Result>();

	public BasicCompoundResult(ResultId id, DatedValue value) {
		super(id, value);
		addOther(this);
	}
	
	/**
	 * The map keeps one entry per figure id, so adding a second result with an id already present
	 * replaces the earlier one, including this object itself.
	 */
	public void addOther(Result result) {
		results.put(result.getId().getFigureId(), result);
	}
	
	public Iterator<Result> iterator() {
		return results.values().iterator();
	}
	
	public Result get(FigureId figureId) {
		return results.get(figureId);
	}

}
