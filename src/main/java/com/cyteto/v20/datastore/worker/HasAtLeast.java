/*
 * Decides whether at least a given number of documents match by feeding each document to a wrapped
 * Count and checking its total.
 */
package com.cyteto.v20.datastore.worker;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.datastore.QueryWorker;
import com.cyteto.v20.document.Document;

public class HasAtLeast implements QueryWorker<Boolean>
{

	private static final long serialVersionUID = 1L;

	private int amount;

	private Count count;

	private boolean result = false;

	public HasAtLeast(int amount)
	{
		this(amount, null);
	}

	public HasAtLeast(int amount, Condition condition)
	{
		this.amount = amount;
		count = new Count(condition);
	}

	public boolean iterate(Document document, boolean accessControl)
	{
		count.iterate(document, accessControl);
		if (count.getResult() >= amount) {
			result = true;
		}
		// Returning false once the threshold is met lets the caller stop; amount 2 stops after the
		// second match, and an amount of zero or less after the first document.
		return !result;
	}

	public Boolean getResult()
	{
		return result;
	}

	public String toString()
	{
		return getClass().getSimpleName() + " " + result;
	}

}
