package com.cyteto.v20.gui.cgi.html;

/**
 * Can be implemented by entities that some times ask the user for a
 * confirmation, such as a logout.
 *
 */
public interface AutoConfirmable
{
	/**
	 * Sets action for automatic confirmation.
	 */
	public void setAutoConfirmAction( AutoConfirmAction value );
}
