/*
 * Buffers written characters until a newline, then hands the text to the Logger as one message at
 * the chosen priority, FATAL by default. The newline is dropped, an empty line still gives an
 * empty message, and flush or close send any unterminated rest.
 */
package com.cyteto.v20.log;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Priority;

/**
 * A writer printing each written line to a Logger.
 */
public class LogWriter extends Writer {

	private StringBuffer line;
	private Logger logger;
	private Priority priority;
	
	public LogWriter( Logger logger ) {
		this( logger, Priority.FATAL );
	}
	
	public LogWriter( Logger logger, Priority priority ) {
		this.logger = logger;
		this.priority = priority;
	}
	
	@Override
	public void write( char[] cbuf, int off, int len ) throws IOException {
		if ( cbuf == null ) {
			return;
		}
		for ( int i=off; i<off+len; ++i ) {
			char c = cbuf[ i ];
			if ( line == null ) {
				line = new StringBuffer();
			}
			if ( c == '\n' ) {
				printLine();
			} else {
				line.append( c );
			}
		}
	}
	
	private void printLine() {
		if ( line != null ) {
			// Setting line to null lets the next character start a fresh buffer and keeps a second
			// flush from logging the same text again.
			logger.log( priority, line + "", null );
			line = null;
		}
	}

	@Override
	public void flush() throws IOException {
		printLine();
	}

	@Override
	public void close() throws IOException {
		flush();
	}

}
