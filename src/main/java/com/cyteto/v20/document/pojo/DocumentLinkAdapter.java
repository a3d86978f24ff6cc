/*
 * Passes document links through in both directions and reports DOCUMENT_LINK as the type; valueOf
 * casts the object, so other types fail there.
 */
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

public class DocumentLinkAdapter implements ValueAdapter {

	@Override
	public byte getType(Class<?> objectType) {
		return Value.DOCUMENT_LINK;
	}

	@Override
	public Object objectOf(Value value, Class<?> objectType) {
		return value.documentLinkValue();
	}

	@Override
	public Value valueOf(Object object, byte targetType) {
		return new Value((DocumentLink)object);
	}

}
