/*
 * Read-only adapter whose objectOf turns a collection of document links into a list of string
 * keys. Each key is the primary key's text under Links.sql2(), or otherwise the link's first key.
 * A null value gives an empty list, and valueOf always throws.
 */
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

import java.util.ArrayList;
import java.util.List;

/**
 * reads a CollectionDocument (or a collection of things)
 * as a list of natural DocumentKeys 
 *
 */
public class DocumentKeyCollectionAdapter implements ValueAdapter {

	@Override
	public byte getType(Class<?> objectType) {
		return Value.COLLECTION;
	}

	@Override
	public Object objectOf(Value value, Class<?> objectType) {
		List<String> result = new ArrayList<>();
		if( J.notNull(value) ) {
			for(Value entry : value.collectionValue()) {			
				DocumentLink link = entry.documentLinkValue();
				result.add(Links.sql2() ? "" + link.getPrimaryKey() : link.getKey(0));
			}
		}
		return result;
	}

	@Override
	public Value valueOf(Object object, byte targetType) {
		throw new UnsupportedOperationException();
	}

}
