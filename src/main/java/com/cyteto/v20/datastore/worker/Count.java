/*
 * Tallies documents passed in one at a time through iterate(), counting each one when no condition
 * is set, or only those whose condition evaluates to True; getResult() returns the running total.
 */
package com.cyteto.v20.datastore.worker;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.QueryWorker;
import com.cyteto.v20.document.Document;

/**
 * Counts documents, or only those for which the Condition evaluates to true
 * if a Condition is given.
 */

public class Count implements QueryWorker<Integer>
{

	private static final long serialVersionUID = 1L;

	private Condition condition;

	/**
	 * Running total across iterate() calls; nothing resets it, so one instance counts one pass.
	 */
	private int result = 0;

	public Count()
	{
		this(null);
	}

	public Count(Condition condition)
	{
		this.condition = condition;
	}

	public boolean iterate(Document document, boolean verify)
	{
		// Counting never stops early, and the verify flag plays no part.
		boolean isContinued = true;
		if (condition == null) {
			result++;
		}
		else {
			EvaluationResult conditionResult = condition.evaluate(document,
					ShowMessage.If.Never);
			if (conditionResult.getResult() == ConditionResult.Type.True) {
				result++;
			}
		}
		return isContinued;
	}

	public Integer getResult()
	{
		return result;
	}

	public String toString()
	{
		return getClass().getSimpleName() + " " + result;
	}

}
