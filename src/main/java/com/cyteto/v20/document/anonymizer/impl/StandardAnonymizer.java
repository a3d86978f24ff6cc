/*
 * Implements Anonymizer with methods that have no effect: add keeps no rule and anonymize leaves
 * the document as it is.
 */
package com.cyteto.v20.document.anonymizer.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.anonymizer.AnonymizationRule;
import com.cyteto.v20.document.anonymizer.Anonymizer;

public class StandardAnonymizer implements Anonymizer {

	
	
	@Override
	public void add(AnonymizationRule rule) {
		
	}

	
	
	@Override
	public void anonymize(Document document) {
		
	}

	
	
}
