/*
 * Behaves exactly like HasAtLeast: true once the given number of documents match.
 */
package com.cyteto.v20.datastore.worker;

import com.cyteto.v20.condition.Condition;

public class Exists extends HasAtLeast
{

	private static final long serialVersionUID = 1L;

	public Exists(int amount)
	{
		super(amount);
	}

	public Exists(int amount, Condition condition)
	{
		super(amount, condition);
	}

}
