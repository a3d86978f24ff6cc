package com.cyteto.v20.importing.filter;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.Filter;
import com.cyteto.v20.util.NumberUtils;

/**
 * Expects the source value to contain the internal document id of a document target datastore and target
 * document type.
 *
 */
public class SimpleDocumentLinkFilter implements Filter {

	private String datastore;
	private String documentType;

	public SimpleDocumentLinkFilter( String datastore, String documentType ) {
		this.datastore = datastore;
		this.documentType = documentType;
	}

	@Override
	public Value filter( Value source ) {
		// Numeric sources are truncated to an int before being formatted as the id, so 42.0 and
		// 42.9 both refer to the same document.
		if ( source.getType() != Value.INTEGER && source.getType() != Value.FLOAT ) {
			return new Value( new DocumentLink( datastore, documentType, source ) );
		} else {
			int number = (int) source.floatValue();
			String text = NumberUtils.formatInt( number );
			return new Value( new DocumentLink( datastore, documentType, new Value( text ) ) );
		}
	}

}
