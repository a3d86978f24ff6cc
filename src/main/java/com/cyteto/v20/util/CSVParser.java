package com.cyteto.v20.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Vector;

/**
 *
A parser for CSV-style data. Just write
<pre>
CSVParser parser = new CSVParser();
parser.parse( someInput );
while( parser.nextLine() ) {
  for( int i=0; i<parser.valueCount(); i++ ) {
    String value = parser.getValue( i );
    // Do something with the value
  }
}
</pre>
If your separator is not the semicolon character (;), e.g. the comma (,),
write
<pre>
CSVParser parser = new CSVParser( ',' );
parser.parse( someInput );
...
</pre>
You may set the following options:
<ul>
<li>Escape character (default: none) - The escaped character sometimes interpreted
depending on the context. If an escaped character is not checked for special meaning,
it will be added as-is.
<ul>
<li>...on separator character: separator</li>
</ul>
</li>
<li>Quote characters (default: "\"'")</li>
<li>Line break characters (default: "\n\r")</li>
</ul>
Errors during reading are thrown in form of IOException. */
public class CSVParser {


	private PushbackReader in;
	private Vector values;
	private int SEP = (int)';';
	private String QUOTES = "\"'";
	private static final int EOF = -1;
	private String LINEBREAKS = "\n\r";
	// -1 means: no escaped values expected
	private int ESCAPE = -1;


	/**
	 * Default Constructor. Uses ';' as separator. */
	public CSVParser() {}


	/**
	 * Use another separator character. */
	public CSVParser( int separator ) {
		SEP = separator;
	}


	/**
	 * Reset the parser to use a new Reader. Call this first. */
	public void parse( Reader in ) {
		this.in = new PushbackReader( in );
		this.values = null;
	}


	/**
	 * Set the quotes. */
	public void setQuotes( String quoteSymbols ) {
		QUOTES = quoteSymbols;
	}


	/**
	 * Set line breaks. */
	public void setLineBreaks( String lineBreakSymbols ) {
		LINEBREAKS = lineBreakSymbols;
	}


	/**
	 * Set escape character. */
	public void setEscape( int escapeSymbol ) {
		ESCAPE = escapeSymbol;
	}


	/**
	 * Goes to the next line.
	 * @return True if another line was found, false if not.
	 */
	public boolean nextLine() throws IOException {

		// Check first. If nothing more to read, don't do anything
		int c = in.read();
		if( c == EOF ) {
			return false;
		}
		values = new Vector();

		// Read next line if any
		int startQuote = -1;	// -1 means: no quoting currently activated
		StringBuffer currentValue = new StringBuffer();
		while( c != EOF ) {

			// Check for special chars
			if( LINEBREAKS.indexOf( c ) != -1 ) {
				if( startQuote == -1 ) {
					// We are done. A CR directly followed by LF ends a single line.
					if( c == '\r' && LINEBREAKS.indexOf( '\n' ) != -1 ) {
						int n = in.read();
						if( n != '\n' && n != EOF ) {
							in.unread( n );
						}
					}
					break;
				} else {
					// We are within a quoted string, add char as-is
					currentValue.append( (char)c );
				}
			} else {
				if( c == SEP ) {
					if( startQuote != -1 ) {
						// We are within a quoted string, add char as-is
						currentValue.append( (char)c );
					} else {
						// We are done
						values.add( currentValue.toString() );
						currentValue = new StringBuffer();
					}
				} else {
					if( QUOTES.indexOf( c ) != -1 ) {
						if( currentValue.length() == 0 && startQuote == -1 ) {
							// Quoting possibly is activated
							startQuote = c;
						} else {
							// We are within a quoted string, but it may be ending.
							// Two identical consecutive quote chars will be interpreted
							// as a single escape, however others may be printed inside a string
							if( c == startQuote ) {
								int n = in.read();
								if( c == n ) {
									// Escape
									currentValue.append( (char)c );
								} else if( n == SEP || LINEBREAKS.indexOf( n ) != -1 || n == EOF ) {
									// Found end
									startQuote = -1;
									if( n != EOF ) {
										// Push back to top level. When all quotes are read,
										// the last one will be put.
										in.unread( n );
									}
								} else {
									// This quotes!!! is a valid quote, but at top level, allow
									// the single quote correctly behind.
									currentValue.append( (char)c );
									in.unread( n );
								}
							} else {
								// Just any regular string within a currently quoted section
								currentValue.append( (char)c );
							}
						}
					} else {
						if( ESCAPE != -1 && c == ESCAPE ) {
							// Read the next value. If something special is requested,
							// it has to be translated.
							int n = in.read();
							if( n == SEP ) {
								currentValue.append( (char)n );
							} else {
								// In contrast to quotes, consecutive identical escapes
								// will not be interpreted as single ones, they are expected
								// twice in the output then.
								currentValue.append( (char)c );
								if( n != EOF ) {
									in.unread( n );
								}
							}
						} else {
							currentValue.append( (char)c );
						}
					}
				}
			}

			// Read next char
			c = in.read();
		}
		values.add( currentValue.toString() );
		return true;
	}


	/**
	 * The number of values that were fetched. */
	public int valueCount() {
		return values.size();
	}


	/**
	 * Get a value from the current line. */
	public String getValue( int index ) {
		return (String)values.get( index );
	}


	public static void main( String[] args ) throws Exception {

		CSVParser parser = new CSVParser();
		parser.parse( new FileReader( args[0] ) );
		int linecount = 0;
		while( parser.nextLine() ) {
			linecount++;
			System.out.println( "Line " + linecount );
			for( int i=0; i<parser.valueCount(); i++ ) {
				System.out.println( "Value " + (i+1) + " = " + parser.getValue( i ) );
			}
		}
	}


} // end of class
