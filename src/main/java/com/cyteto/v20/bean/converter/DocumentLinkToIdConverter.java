/*
 * Converts a DocumentLink into the value of its single key and returns every other value
 * unchanged; null gives null, and the target type is ignored.
 */
package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

public class DocumentLinkToIdConverter implements Converter {

	@Override
	public Object convert( Class type, Object value ) {

		// Handle nulls
		if ( J.isNull( value ) ) {
			return null;
		}

		if ( value instanceof DocumentLink ) {
			DocumentLink link = (DocumentLink)value;
			// Only single-key links are accepted, since one returned value can carry just one key.
			if ( link.getKeyCount() > 1 ) {
				throw new ConversionException( "Cannot convert document links with more than one key" );
			}
			// Links.sql2() decides whether the primary key or the key at position 0 is returned.
			return Links.sql2() ? link.getPrimaryKey() : link.getKey( 0 );
		}

		// No conversion needed
		return value;
	}

}
