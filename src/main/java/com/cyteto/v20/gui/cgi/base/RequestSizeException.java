package com.cyteto.v20.gui.cgi.base;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

/**
 * To be thrown when the size of the HttpServletRequest is invalid.
 */
public class RequestSizeException extends BaseException
{

	public RequestSizeException( long currentRequestSize, long maxRequestSize )
	{
		// $0 takes the actual size and $1 the maximum size, both in bytes.
		super( new LocalizedString( "System",
			"Request size invalid: $0. Valid request are 0 to $1 bytes.",
			"" + currentRequestSize, "" + maxRequestSize ) );
	}
}
