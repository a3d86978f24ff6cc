package com.cyteto.v20.document.anonymizer;

/**
 * A rule only describes itself here; how it is applied is left to the Anonymizer it is added to.
 */
public interface AnonymizationRule {
	


	/**
	 * Returns a human readable description of what anonymization
	 * is performed on which field type.
	 * 
	 */
	String describe();
	
	
	
}
