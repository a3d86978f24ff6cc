/*
 * A compound key built from a datastore key and a name.
 */
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.util.SimpleCompoundKey;

public class FileName extends SimpleCompoundKey
{

	private static final long serialVersionUID = 1L;

	public FileName(String keyDatastore, String keyName)
	{
		super(keyDatastore, keyName);
	}

}
