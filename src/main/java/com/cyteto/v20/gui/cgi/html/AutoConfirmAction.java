package com.cyteto.v20.gui.cgi.html;

/**
 * The action of the tag with the given id that confirms a field's value automatically.
 */
public class AutoConfirmAction
{
	private final String id;
	private final String action;

	public AutoConfirmAction( String id, String action )
	{
		this.id = id;
		this.action = action;
	}

	public String getId()
	{
		return id;
	}

	public String getAction()
	{
		return action;
	}
}
