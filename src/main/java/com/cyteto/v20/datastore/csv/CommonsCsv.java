/*
 * Turns a CsvConfig into an Apache Commons CSV strategy and wraps a reader in a parser that uses
 * it.
 */
package com.cyteto.v20.datastore.csv;

import java.io.Reader;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;

public class CommonsCsv {


	public static CSVParser createParser(
			Reader in, 
			CsvConfig config) {
		
		return new CSVParser(in, createStrategy(config) );
		
	}
	
	public static CSVStrategy createStrategy(
			CsvConfig config) {
		
		// Each config getter feeds one constructor argument in order: separator, encapsulator,
		// comment start, then the three flags.
		return new CSVStrategy(
				config.getSeparator(), 
				config.getEncapsulator(), 
				config.getCommentStart(), 
				config.getIgnoreLeadingWhitespace(), 
				config.getInterpretUnicodeEscapes(), 
				config.getIgnoreEmptyLines() ); 
		
	}
	
}
