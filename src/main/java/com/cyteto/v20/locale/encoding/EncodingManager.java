package com.cyteto.v20.locale.encoding;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.PureStringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This manager helps to cope with character encodings. Especially,
 * it will take care of HTML special unicode characters.
 * 
 */
public class EncodingManager implements ServerComponent, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Cached after the first lookup; getInstance never asks the server again once this is set.
	 */
	private static EncodingManager instance;
	
	/**
	 * Gets the singleton instance of this class.
	 * 
	 * @return the singleton.
	 */
	public static EncodingManager getInstance()  {
		if ( instance == null ) {
			// Resolves the EncodingManager registered as a server component, so it is the
			// configured instance rather than a new one.
			instance = Server.getServer().getComponentOfType( EncodingManager.class ); 
		}
		return instance;
	}
	
	/**
	 * Read maps used by all conversions. commitChanges replaces them with fresh copies and never
	 * fills them in place.
	 */
	private Map<Character, String> uni2html = new HashMap<Character, String>();
	/**
	 * Write maps collect install calls. Their content becomes visible to conversions only after
	 * commitChanges.
	 */
	private Map<Character, String> uni2htmlWrite = new HashMap<Character, String>();
	/**
	 * Static, so a commit by any instance replaces the reverse map that every instance decodes
	 * with.
	 */
	private static Map<String, Character> html2uni = new HashMap<String, Character>();
	private static Map<String, Character> html2uniWrite = new HashMap<String, Character>();
	private static Map<Character, String> polish = new HashMap<Character, String>();
	/**
	 * Static flag read by browser2unicode. It changes at once, without waiting for commitChanges.
	 */
	private static boolean euroMapping = false;
	
	/* Polish language. */
	static {
		// Decimal numeric character references for the Polish letters. They take effect only
		// through installPolish and a later commitChanges.
		polish.put( new Character('Ą'), "&#260;" );
		polish.put( new Character('Ć'), "&#262;" );
		polish.put( new Character('Ę'), "&#280;" );
		polish.put( new Character('Ł'), "&#321;" );
		polish.put( new Character('Ń'), "&#323;" );
		polish.put( new Character('Ó'), "&#211;" );
		polish.put( new Character('Ś'), "&#346;" );
		polish.put( new Character('Ź'), "&#377;" );
		polish.put( new Character('Ż'), "&#379;" );
		polish.put( new Character('ą'), "&#261;" );
		polish.put( new Character('ć'), "&#263;" );
		polish.put( new Character('ę'), "&#281;" );
		polish.put( new Character('ł'), "&#322;" );
		polish.put( new Character('ń'), "&#324;" );
		polish.put( new Character('ó'), "&#243;" );
		polish.put( new Character('ś'), "&#347;" );
		polish.put( new Character('ź'), "&#378;" );
		polish.put( new Character('ż'), "&#380;" );
	}
	
	/**
	 * Creates an initialized instance.
	 */
	public EncodingManager() {
		this( true );
	}
	
	/**
	 * Creates an instance with initialization or not
	 * depending on the constructor parameter.
	 * 
	 * @param initialize Whether to reload.
	 */
	public EncodingManager( boolean initialize ) {
		if ( initialize ) {
			reload();
		}
	}

	/**
	 * Load configuration.
	 */
	@Override
	public void reload() {
		// Only pending mappings are cleared. The committed read maps stay in use until
		// commitChanges at the end, so conversions keep working while scripts run.
		synchronized ( uni2htmlWrite ) {
			uni2htmlWrite.clear();
		}
		synchronized ( html2uniWrite ) {
			html2uniWrite.clear();
		}

		/* Load encodings by running scripts. */
		ContextParameters contextParameters = new ContextParameters( Server.getServer() );
		// Scripts get this instance under the name "EncodingManager" and register their mappings
		// through install.
		contextParameters.put( "EncodingManager", this );
		// Runs every Encoding_*.java file in the scripts directory. A failing script is logged and
		// the remaining scripts still run.
		for ( File file : FileUtils.dirFiles( Fullname.fullname( "scripts" ) +  "/Encoding_*.java" ) ) {
			try {
				BshUtils.runAsClass( file, contextParameters );
			} catch ( Exception ex ) {
				BsmLogger.logger.fatal( "Error in execution of '" + file.getAbsolutePath() + "'", ex );
			}
		}
		
		/* Commit changes. */
		commitChanges();
	}
	
	/**
	 * Atomically takes over changes done since last
	 * commit changes.
	 */
	public void commitChanges() {
		synchronized ( uni2htmlWrite ) {
			// Copying into a new map and swapping the reference means readers see either the old
			// mappings or the new ones, never a half-filled map.
			uni2html = new HashMap<Character, String>( uni2htmlWrite );
		}
		synchronized ( html2uniWrite ) {
			html2uni = new HashMap<String, Character>( html2uniWrite );
		}
	}
	
	/*
	 * For polish language.
	 */
	public void installPolish() {
		install( polish );
	}
	
	public void installEuroHandling( boolean onOff ) {
		euroMapping = onOff;
		if ( onOff ) {
			// Goes into the write maps, so the euro entity is used only after the next
			// commitChanges.
			install( new Character( EURO_UNICODE ), "&euro;" );
		} else {
			remove( new Character( EURO_UNICODE ) );
		}
	}

	/**
	 * Install a mapping between unicode character and HTML code.
	 * 
	 * @param uni2html Mapping.
	 */
	public void install( Map<Character, String> uni2html ) {
		for ( Map.Entry<Character, String> entry :
				J.iterable( uni2html.entrySet() ) ) {
			Character uni = entry.getKey();
			String html = entry.getValue();
			install( uni, html );
		}
	}

	/**
	 * Install a mapping between unicode character and HTML code.
	 * 
	 * @param uni Unicode character.
	 * @param html HTML code.
	 */
	public void install( Character uni, String html ) {
		/* Verify HTML. */
		if ( ! html.startsWith( "&" ) ) {
			// An invalid code is only logged. The mapping below is still installed.
			BsmLogger.logger.fatal(
					new RuntimeException(
							"Invalid html mapping '" +
							html +
					"'. Html code must start with &" ) );
		}
		/* Install. */
		synchronized ( uni2htmlWrite ) {
			uni2htmlWrite.put( uni, html );
		}
		synchronized ( html2uniWrite ) {
			html2uniWrite.put( html, uni );
		}
	}
	
	/**
	 * Remove a mapping.
	 * 
	 * @param uni Unicode character.
	 */
	public void remove( Character uni ) {
		// Acts on the write maps and on fresh copies of the committed maps, so the removal lasts
		// past the next commitChanges. For an unmapped character html is null, and removing
		// a null key changes nothing.
		String html;
		String committedHtml;
		synchronized ( uni2htmlWrite ) {
			html = uni2htmlWrite.remove( uni );
			Map<Character, String> copy = new HashMap<Character, String>( uni2html );
			committedHtml = copy.remove( uni );
			uni2html = copy;
		}
		synchronized ( html2uniWrite ) {
			html2uniWrite.remove( html );
			Map<String, Character> copy = new HashMap<String, Character>( html2uni );
			copy.remove( committedHtml );
			html2uni = copy;
		}
	}
		
	/**
	 * Convert browser inputs to unicode.
	 * 
	 * @param value A browser input.
	 * @return A unicode string.
	 */
	public String browser2unicode( String value ) {
		// Replaces the 0x80 euro sign sent by browsers with U+20AC before entities are decoded.
		if ( euroMapping ) {
			value = J.replace( value, EURO + "", EURO_UNICODE + "" );
		}
		return html2uni( value );
	}
	
	/**
	 * Convert unicode for the database.
	 * 
	 * @param value A unicode string.
	 * @return A database string (with HTML code inside).
	 */
	public String unicode2db( String value ) {
		return uni2html( value );
	}
	
	/**
	 * Convert unicode to javascript. Escaped characters are
	 * written as \\u followed by four hex digits, filled
	 * with zeros.
	 * 
	 * @param value Unicode input.
	 * @return Javascript encoded value.
	 */
	public String unicode2javascript( String value ) {
		// Null and empty input are returned unchanged.
		if ( value == null || value.length() <= 0 ) {
			return value;
		}
		
		/* Convert. */
		StringBuilder result = new StringBuilder( value.length() );
		for ( int i = 0; i < value.length(); ++i ) {
			char c = value.charAt( i );

			/* HTML characters. */
			if ( uni2html.containsKey( new Character( c ) ) ) {
				String hex = "0000" + Value.toHex( c );
				hex = hex.substring( hex.length() - 4 );
				result.append( "\\u" + hex );
				continue;
			}
			
			/* Is normal character or unicode? */
			if ( c < asciiLimit ) {
				result.append( c );
			} else {
				/* Escape all other characters. */
				String hex = "0000" + Value.toHex( c );
				hex = hex.substring( hex.length() - 4 );
				result.append( "\\u" + hex );
			}
		}
		return result.toString();
	}
	
	/**
	 * Convert unicode to HTML.
	 * 
	 * @param value A unicode string.
	 * @return A character suite containing HTML mappings for unicode.
	 */
	public String unicode2browser( String value ) {
		return uni2html( value );
	}
	
	/**
	 * The euro sign as sent by browsers and as unicode character.
	 */
	public static final char EURO = 0x80;
	public static final char EURO_UNICODE = 0x20AC;
	
	/**
	 * Characters below this limit are written unchanged
	 * unless they are mapped.
	 */
	private int asciiLimit = 256;
	
	/**
	 * Transform unicode character to HTML (for example browser) encoding.
	 * Existing HTML code in the input is not modified.
	 * 
	 * @param value An unicode string.
	 * @return A HTML string.
	 */
	public String uni2html( String value ) {
		if ( value == null || value.length() <= 0 ) {
			return value;
		}
		
		/* Convert. */
		StringBuilder result = new StringBuilder( value.length() );
		for ( int i=0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			Character uni = new Character( c );

			/* Mapped characters. */
			if ( uni2html.containsKey( uni ) ) {
				result.append( uni2html.get( uni ) );
				continue;
			}
			
			/* Characters below the limit. */
			if ( c < asciiLimit ) {
				result.append( c );
				continue;
			}
			
			/* All other characters. */
			result.append( "&#" + (int) c + ";" );
		}
		
		return result.toString();
	}
	
	/**
	 * Transform a HTML (for example browser) input string to an unicode 
	 * string.
	 * 
	 * @param value HTML input.
	 * @return Unicode.
	 */
	public String html2uni( String value ) {
		if ( value == null ) {
			return value;
		}
		
		/* Using mappings. */
		if ( value.length() > 0 ) {
			if ( value.indexOf( '&' ) != -1 ) {
				// Named codes are replaced one at a time in HashMap order, so the order is
				// unspecified when one code contains another.
				for ( String html : html2uni.keySet() ) {
					if ( value.indexOf( html ) != -1 ) {
						Character uni = html2uni.get( html );
						value = PureStringUtils.change( html, "" + uni, value );
					}
				}
			}
		}
		
		/* Cases such as " &#1234; ". */
		int length = value.length();
		// Numeric references are decoded only after the named mappings have been applied.
		if ( length >= 3 ) {
			if ( value.indexOf( '&' ) != -1 ) {
				StringBuilder builder = new StringBuilder( length );
				for ( int i=0; i<length; i++ ) {
					char c = value.charAt( i );
					// Requires room for '&', '#', at least one digit and ';' after position i.
					if ( i < length-3 && c == '&' ) {
						if ( value.charAt( i+1 ) == '#' ) {
							/* Proceed. */
							String nbr = "";
							// Collects at most five characters after "&#" and stops at ';'.
							// Reaching the end of the string discards them.
							for ( int j=0; j<5; j++ ) {
								int idx = i+j+2;
								if ( idx >= length ) {
									nbr = "";
									break;
								}
								char d = value.charAt( idx );
								if ( d == ';' ) {
									break;
								} else {
									nbr += d;
								}
							}
							
							/* Finalize. */
							int len = nbr.length(); 
							// The collected text must be followed by ';'. For "&#65;" at i=0, nbr
							// is "65", len is 2 and position 4 holds ';'. Hex forms such as
							// "&#x41;" fail to parse and stay literal.
							if ( len < 1 || i + len + 2 >= length || value.charAt( i + len + 2 ) != ';' ) {
								builder.append( c );
								continue;
							}
							try {
								int charCode = new Integer( nbr );
								c = (char) charCode;
								builder.append( c );
								// Skips the digits and ';', together with the loop increment. For
								// "&#65;" at i=0 the next index is 5.
								i += len + 2;
							} catch ( NumberFormatException ex ) {
								builder.append( c );
							}
						} else {
							
							/* Not correct --> no change. */
							builder.append( c );
						}

					} else {
						
						/* Not in scope --> no change. */
						builder.append( c );
					}
				}
				/* Collected value. */
				value = builder.toString();
			}
		}
		
		/* Checked. */
		return value;
	}
	
	/**
	 * Check whether the given string contains any HTML codes
	 * which can be mapped (test).
	 * 
	 * @param htmlInput An original HTML string.
	 * @return Whether substitution was done.
	 */
	public boolean containsHtml( String htmlInput ) {
		if ( htmlInput == null ) {
			return false;
		} else {
			// Any named mapping or numeric reference that html2uni would change makes this true.
			return ! htmlInput.equals( html2uni( htmlInput ) );
		}
	}
	
}
