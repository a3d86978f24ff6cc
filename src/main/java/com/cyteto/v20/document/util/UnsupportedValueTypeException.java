/*
 * Signals that a Java class can't be converted to or from a Value. It keeps the rejected class and
 * builds a localized System message with the class name as parameter $0.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

public class UnsupportedValueTypeException extends
	                                   BsmException
{


	private static final long serialVersionUID = 1L;

	private Class<?> unsupportedType;


	public UnsupportedValueTypeException( Class<?> unsupportedType )
	{
		super ( new LocalizedString ( "System", "UnsupportedType for values: $0", unsupportedType.getName () ) );
		this.unsupportedType = unsupportedType;
	}


	public Class<?> getUnsupportedType()
	{
		return unsupportedType;
	}


	public void setUnsupportedType( Class<?> unsupportedType )
	{
		this.unsupportedType = unsupportedType;
	}

}
