/*
 * Shows a document type value as its translator caption under the "Document" key group and parses
 * input by wrapping the raw text in a Value unchanged.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;

public class DocumentTypeValueFormat implements ValueFormat, ApplicationComponent {


	@Override
	public String format( Translator translator, Value value ) {
		// The value's string form is the caption key.
		return translator.getCaption( "Document", value.toString() );
	}


	@Override
	public Value parse( Translator translator, String userInput, int gridRow ) {
		return new Value( userInput );
	}


	@Override
	public boolean showDocumentTypes() {
		return false;
	}


}
