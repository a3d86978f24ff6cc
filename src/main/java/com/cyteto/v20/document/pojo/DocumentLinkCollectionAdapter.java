/*
 * Converts between a collection Value and a List of DocumentLink, one entry per element in
 * iteration order. A null input gives an empty list or an empty collection, and the reported type
 * is always COLLECTION.
 */
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;

public class DocumentLinkCollectionAdapter implements ValueAdapter {

	@Override
	public byte getType(Class<?> objectType) {
		return Value.COLLECTION;
	}

	@Override
	public Object objectOf(Value value, Class<?> objectType) {
		List<DocumentLink> result = new ArrayList<>();
		if( J.notNull(value) ) {
			for(Value entry : value.collectionValue()) {			
				result.add(entry.documentLinkValue());
			}
		}
		return result;
	}

	@Override
	public Value valueOf(Object object, byte targetType) {
		ValueList result = new ValueList();
		if( object != null ) {
			for(DocumentLink link : (List<DocumentLink>)object) {
				result.add(new Value(link));
			}
		}
		return new Value(result);
	}
	
	
}
