/*
 * Signals a timeout, passing its localized message to the base exception.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizedString;

public class TimeoutException extends BaseException
{

	public TimeoutException( LocalizedString message )
	{
		super( message );
	}


}
