/*
 * Calculates a field that holds a link to a document of a fixed target type, built from the value
 * of another field in the same document and the document's own datastore name. Both field names
 * come from the specification text.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.text.ParseException;
import java.util.Collections;
import java.util.Set;
import java.util.StringTokenizer;

public class DocumentLinkFieldSpec extends AbstractFieldSpec {

	private String sourceField;

	private String targetDocumentType;

	public DocumentLinkFieldSpec( String specificationText, String fieldName ) throws ParseException {
		super( fieldName );

		try {
			// The text is split on ':' and ','. The first token, the prefix, is skipped. Example:
			// "DocumentLink:orderId,Order" gives sourceField orderId and targetDocumentType Order.
			// Any missing token ends up as a ParseException at offset 0.
			StringTokenizer tokens = new StringTokenizer( specificationText, ":," );
			tokens.nextToken();
			sourceField = tokens.nextToken();
			targetDocumentType = tokens.nextToken();
		}
		catch( Exception ex ) {
			throw new ParseException( specificationText, 0 );
		}
	}

	@Override
	public boolean calculate( Document document ) {
		// The document's change state is saved and restored, and the new value is marked
		// unchanged, so setting the link does not make the document look edited.
		ChangeState oldState = document.getChangeState();
		document.setValue(fieldName, new DocumentLink( document.getDatastore().getName(), targetDocumentType, document.get( sourceField ) ) );
		document.get( fieldName ).setUnchanged();
		document.setChangeState( oldState );
		// Always reports a calculation, even if the link is the same as before.
		return true;
	}

	@Override
	public Integer getCalculationPriority() {
		return PRIORITY_DEFAULT;
	}

	@Override
	public Set getSourceFields() {
		return Collections.singleton( sourceField );
	}


}
