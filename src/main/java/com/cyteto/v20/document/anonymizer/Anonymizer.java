package com.cyteto.v20.document.anonymizer;

import com.cyteto.v20.document.Document;

/**
 * Anonymization changes the given document in place; nothing is stored until the caller saves it.
 */
public interface Anonymizer {
	
	
	
	/**
	 * Anonymizes the document according to the rules configured. The method
	 * adjust the document passed to it. You have to save the document, in order
	 * to store the changes.
	 */
	void anonymize( Document document );
	
	
	
	/**
	 * Add an anonymization rule to the anonymizer.
	 */
	void add( AnonymizationRule rule );
	
	
	
}
