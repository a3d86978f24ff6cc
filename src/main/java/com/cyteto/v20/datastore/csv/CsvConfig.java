/*
 * Holds mutable settings for one CSV parse, defaulting to comma-separated, double-quoted text with
 * comments off, leading whitespace and empty lines skipped, and Unicode escapes left as written.
 * CommonsCsv reads every getter except titlesInFirstLine to build its strategy, and the two
 * factory methods return adjusted copies of these defaults.
 */
package com.cyteto.v20.datastore.csv;

import org.apache.commons.csv.CSVStrategy;

public class CsvConfig {
			
	/**
	 * Not passed into the CSVStrategy built by CommonsCsv.
	 */
	private boolean titlesInFirstLine = false;
	public boolean getTitlesInFirstLine() {
		return titlesInFirstLine;
	}
	public void setTitlesInFirstLine(boolean titlesInFirstLine) {
		this.titlesInFirstLine = titlesInFirstLine;
	}

	private char separator = ',';
	public char getSeparator() {
		return separator;
	}
	public void setSeparator(char separator) {
		this.separator = separator;
	}
	

	private char encapsulator = '"';
	public char getEncapsulator() {
		return encapsulator;
	}
	public void setEncapsulator(char encapsulator) {
		this.encapsulator = encapsulator;
	}
	

	/**
	 * The library's COMMENTS_DISABLED marker turns off comment-line detection.
	 */
	private char commentStart = CSVStrategy.COMMENTS_DISABLED;
	public char getCommentStart() {
		return commentStart;
	}
	public void setCommentStart(char commentStart) {
		this.commentStart = commentStart;
	}
	

	private boolean ignoreLeadingWhitespace = true;
	public boolean getIgnoreLeadingWhitespace() {
		return ignoreLeadingWhitespace;
	}
	public void setIgnoreLeadingWhitespace(boolean ignoreLeadingWhitespace) {
		this.ignoreLeadingWhitespace = ignoreLeadingWhitespace;
	}

	
	private boolean interpretUnicodeEscapes = false;
	public boolean getInterpretUnicodeEscapes() {
		return interpretUnicodeEscapes;
	}
	public void setInterpretUnicodeEscapes(boolean interpretUnicodeEscapes) {
		this.interpretUnicodeEscapes = interpretUnicodeEscapes;
	}
	
	
	private boolean ignoreEmptyLines = true;
	public boolean getIgnoreEmptyLines() {
		return ignoreEmptyLines;
	}
	public void setIgnoreEmptyLines(boolean ignoreEmptyLines) {
		this.ignoreEmptyLines = ignoreEmptyLines;
	}

	
	
	
	/**
	 * Excel-style preset keeps the comma and quote but preserves leading whitespace and empty
	 * lines, so cells and row counts stay as written.
	 */
	public static CsvConfig createExcelConfig() {
		
		CsvConfig config = new CsvConfig();
		config.setIgnoreLeadingWhitespace(false);
		config.setIgnoreEmptyLines(false);
		
		return config;
		
	}
	
	/**
	 * Tab-delimited preset changes only the separator; whitespace and empty-line skipping keep
	 * their defaults.
	 */
	public static CsvConfig createTDFConfig() {
		
		CsvConfig config = new CsvConfig();
		config.setSeparator('\t');
		
		return config;
		
	}
	
}
