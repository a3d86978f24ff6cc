/*
 * Wraps any object as a string value built from its toString, with null becoming a null string
 * value.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.document.ObjectToValueAdapter;
import com.cyteto.v20.document.Value;

public class StringToValueAdapter implements
                                  ObjectToValueAdapter
{


	public Value getValue( Object object )
	{

		if ( object == null )
		{
			return new Value ( Value.STRING );
		}
		else
		{
			return new Value ( object.toString () );
		}

	}

}
