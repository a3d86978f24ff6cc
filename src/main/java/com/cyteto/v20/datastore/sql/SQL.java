/*
 * Turns raw string values into SQL text for one database dialect: quoted strings, numbers, boolean
 * flags, date and time literals, null tests, comments, statement separators and primary-key
 * clauses. Callers get an instance through getSQL, which keeps one instance per dialect in a
 * static map and builds it on first request with a number formatter that always uses a dot as the
 * decimal separator. The single formatting method f takes one of the int kind constants and a
 * string. It tests the dialect against each block in turn, and the block that matches picks the
 * output by kind. A dialect that no block matches gets its input back unchanged. isMySql, isOracle
 * and isMssql group related dialect constants, and f relies on isMySql to choose the MySQL block.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.util.StringUtils;

/**
 * Formats SQL fragments and literals for different dialects.
 * Instances are cached per dialect.
 *
 */
public class SQL implements Serializable {

	
	/**
	 * Fixed version id for Java serialization of a per-dialect instance.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kind codes passed as the first argument of f. Each dialect block maps a code to its own
	 * syntax, and a code a block does not handle leaves the input unchanged.
	 */
	public static final int TABLE					= 1;
	public static final int STRING					= 2;
	/**
	 * DOCUMENT_LINK has the same value, 3, as DATE, so f formats it exactly like DATE in every
	 * dialect.
	 */
	public static final int DOCUMENT_LINK			= 3;
	public static final int DATE					= 3;
	public static final int DATETIME				= 4;
	public static final int TIME					= 5;
	public static final int FLOAT					= 6;
	public static final int INTEGER					= 7;
	public static final int BOOLEAN					= 8;
	/**
	 * Every block except the Informix one rewrites the three *_LITERAL kinds to DATE, DATETIME and
	 * TIME before choosing a branch. Only Informix gives them a separate DATETIME( ... ) form.
	 */
	public static final int DATE_LITERAL			= 9;
	public static final int DATETIME_LITERAL		= 10;
	public static final int TIME_LITERAL			= 11;
    /**
     * For IS_NULL the second argument of f is the comparison operator: "=" selects the null form,
     * and any other string selects the not-null form.
     */
    public static final int IS_NULL                 = 12;
	/**
	 * NULL produces the keyword NULL in most dialects but an empty string for Informix.
	 */
	public static final int NULL                    = 13;
    public static final int NOT_NULL                = 14;
	
	public static final int COMMENT					= 100;
	public static final int STATEMENT_SEPARATOR		= 101;
	
	/**
	 * For PRIMARYKEY the text becomes the suffix of a PK_ constraint name. The MySQL block removes
	 * its dots first, and the Informix block ignores it.
	 */
	public static final int PRIMARYKEY              = 201;
	
	
	/**
	 * Only the block for SQLSERVER7, SQLSERVER_JDBC and SQLSERVER_NOBOOL uses these two. Before
	 * quoting a STRING it replaces every char 128 with char 8364.
	 */
	public static final char EURO = 128;
	public static final char EURO_UNICODE = (char)8364;
	
	/**
	 * Fixed at construction. It decides which block of f runs and is what the is* helpers compare.
	 */
	private SqlDialect dialect;
	/**
	 * Used by every FLOAT branch of f. It is configured once in the constructor and never changed
	 * afterwards.
	 */
	protected DecimalFormat formatter;
	
	
	/**
	 * Cache filled lazily by getSQL and keyed by dialect. Entries are never removed, so later
	 * requests for a dialect return the instance stored first.
	 */
	private static Map<SqlDialect, SQL> dialects = new HashMap<>();
	
	/**
	 * Upper-cases the name before the lookup, so "oracle" and "ORACLE" resolve to the same
	 * dialect. An unknown name makes forName throw ClassNotFoundException, which is rethrown
	 * unchecked with the offending name in the message.
	 */
	public static SQL getSQL( String dialect ) {
		try {
			return getSQL( SqlDialect.forName( dialect.toUpperCase() ) );
		}
		catch( ClassNotFoundException ex ) {
			throw new RuntimeException( "Invalid SQL dialect: " + dialect, ex );
		}
	}
	
	
	/**
	 * Get-or-create: the first request for a dialect constructs and stores an instance, and every
	 * later request returns that stored object.
	 */
	public static SQL getSQL( SqlDialect dialect ) {
		SQL result = dialects.get( dialect );
		if( result == null ) {
			result = new SQL( dialect );
			dialects.put( dialect, result );
		}
		return result;
	}
	
	
	/**
	 * Private, so instances exist only through getSQL and its cache.
	 */
	private SQL( SqlDialect dialect ) {
		this.dialect = dialect;
		// Starts from the default-locale number format, and the settings below override the parts
		// that would vary between locales.
		formatter = (DecimalFormat)java.text.DecimalFormat.getInstance();
		// A grouping size of 0 makes DecimalFormat insert no grouping separators, so 1234567.5
		// prints as 1234567.5 rather than with thousands marks.
		formatter.setGroupingSize( 0 );
		// Rounds to at most seven fraction digits and drops trailing zeros. For example,
		// 1.123456789 prints as 1.1234568 and 3.0 prints as 3.
		formatter.setMaximumFractionDigits( 7 );

		// getDecimalFormatSymbols returns a copy, so the changed symbols only take effect once
		// they are set back on the formatter two steps later.
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		// Forces a dot whatever the default locale is. In a comma-decimal locale, 2.5 would
		// otherwise print as 2,5, which SQL would not read as one number.
		symbols.setDecimalSeparator( '.');
		formatter.setDecimalFormatSymbols( symbols );
	}
	
	
	public SqlDialect getDialect() {
		return dialect;
	}
	
	
	/**
	 * Formats the given value as an SQL fragment of the given kind for this dialect.
	 */
	public String f( int identifier, String original ) {
		// Starting from the input means any kind a block does not handle, and any dialect no block
		// matches, returns the text unchanged.
		String result = original;
		
		// Covers all parsing by DateTime and Value. A failure is passed to ExceptionFormatter
		// instead of propagating, and whatever result holds at that moment is returned.
		try {
			
			// Access: dates and times go between # marks, the separator is ";", and a boolean
			// becomes 0 or keeps its input.
			if( dialect == SqlDialect.ACCESS ) {
				
				// Set before the kind chain and matched by none of its branches, so the constraint
				// text is kept. The exception is a null original, which the null check further
				// down turns into NULL.
				if( identifier == PRIMARYKEY ) {
					result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
				}
				
				// Folds the literal kinds onto the plain ones, so DATE_LITERAL is formatted
				// exactly like DATE here.
				if( identifier == DATE_LITERAL ) {
					identifier = DATE;
				}
				if( identifier == DATETIME_LITERAL ) {
					identifier = DATETIME;
				}
				if( identifier == TIME_LITERAL ) {
					identifier = TIME;
				}

				// Table names pass through with no quoting or change.
				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "/* " + original + " */";
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					result = ";";
				}
                else if( identifier == IS_NULL ) {
                    if( original.equals( "=" ) ) {
                        result = "IS NULL";
                    }
                    else {
                        result = "IS NOT NULL";
                    }
                }
				else if( identifier == NULL ) {
					result = "NULL";
				}
                else if( identifier == NOT_NULL ) {
                    result = "NOT NULL";
                }
                else if( original == null ) {
                    result = "NULL";
                }
				else if( identifier == STRING ) {
					result = quote( original );
				}
				else if( identifier == DATE ) {
					// An empty string gives the lowercase null keyword. Anything else is parsed by
					// DateTime.
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						// Calendar.MONTH counts from 0, hence the +1. Month and day are not
						// padded, so month index 2 and day 5 give #YYYY-3-5#.
						result = "#" + date.get( Calendar.YEAR )
								+ "-" + ( date.get( Calendar.MONTH ) + 1 )
                                + "-" + date.get( Calendar.DAY_OF_MONTH ) + "#";
					}
				}
				else if( identifier == DATETIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
                        String minuteString = "";
                        String secondString = "";

                        // Minutes and seconds are padded to two digits but the hour is not: hour
                        // 9, minute 7 and second 4 give 9:07:04.
                        int minute = date.get( Calendar.MINUTE );
                        int second = date.get( Calendar.SECOND );

                        if ( minute < 10 ) {
                            minuteString = "0" + minute;
                        }
                        else {
                            minuteString = "" + minute;
                        }
                        if ( second < 10 ) {
                            secondString = "0" + second;
                        }
                        else {
                            secondString = "" + second;
                        }

						result = "#" + date.get( Calendar.YEAR )
                                + "-" + ( date.get( Calendar.MONTH ) +1 )
                                + "-" + date.get( Calendar.DAY_OF_MONTH )
                                + " " + date.get( Calendar.HOUR_OF_DAY )
                                + ":" + minuteString + ":" + secondString
                                + "#";
                    }
                }
                else if( identifier == TIME ) {
                    if( original.equals( "" ) ) {
                        result = "null";
                    }
                    else {
                        DateTime date = new DateTime( original, false );
                        String minuteString = "";
                        String secondString = "";

                        int minute = date.get( Calendar.MINUTE );
                        int second = date.get( Calendar.SECOND );

                        if ( minute < 10 ) {
                            minuteString = "0" + minute;
                        }
                        else {
                            minuteString = "" + minute;
                        }
                        if ( second < 10 ) {
                            secondString = "0" + second;
                        }
                        else {
                            secondString = "" + second;
                        }

                        // Only the time of day appears between the # marks, for example #9:07:04#.
                        result = "#" + date.get( Calendar.HOUR_OF_DAY )
                                + ":" + minuteString + ":" + secondString + "#";
                    }
                }
				else if( identifier == FLOAT ) {
					// The text is parsed by Value as a float and printed through formatter, so the
					// result always uses a dot and at most seven fraction digits.
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					// Printed as the plain decimal form of the long returned by Value.toLong.
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					// Only "1" after trimming counts as true. Anything else becomes 0, while a
					// true input keeps result as the original text, so " 1" comes back with its
					// spaces.
					if( !original.trim().equals( "1" ) ) {
						result = "0";
					}
				}
			
			
			} else if ( dialect == SqlDialect.SQLSERVER ) {

				if( identifier == PRIMARYKEY ) {
					result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
				}

				if( identifier == DATE_LITERAL ) {
					identifier = DATE;
				}
				if( identifier == DATETIME_LITERAL ) {
					identifier = DATETIME;
				}
				if( identifier == TIME_LITERAL ) {
					identifier = TIME;
				}
				
				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "/* " + original + " */";
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					// GO, rather than ";", ends each statement for this dialect.
					result = "GO";
				}
                else if( identifier == IS_NULL ) {
                    // Emits a comparison with NULL instead of an IS test: "=" gives = NULL, and
                    // anything else gives <> NULL.
                    if( original.equals( "=" ) ) {
                        result = "= NULL";
                    }
                    else {
                        result = "<> NULL";
                    }
                }
				else if( identifier == NULL ) {
					result = "NULL";
				}
                else if( identifier == NOT_NULL ) {
                    result = "NOT NULL";
                }
                else if( original == null ) {
                    result = "NULL";
                }
				else if( identifier == STRING ) {
					result = quote( original );
				}
				else if( identifier == DATE ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						// Same unpadded layout as Access but in single quotes, for example
						// 'YYYY-3-5'.
						result = "'" + date.get( Calendar.YEAR )
								+ "-" + ( date.get( Calendar.MONTH ) +1 )
								+ "-" + date.get( Calendar.DAY_OF_MONTH ) + "'";
					}
				}
				else if( identifier == DATETIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						// Date and time in single quotes, with only minutes and seconds padded,
						// for example 'YYYY-3-5 9:07:04'.
						DateTime date = new DateTime( original, false );
                        String minuteString = "";
                        String secondString = "";

                        int minute = date.get( Calendar.MINUTE );
                        int second = date.get( Calendar.SECOND );

                        if ( minute < 10 ) {
                            minuteString = "0" + minute;
                        }
                        else {
                            minuteString = "" + minute;
                        }
                        if ( second < 10 ) {
                            secondString = "0" + second;
                        }
                        else {
                            secondString = "" + second;
                        }

                        result = "'" + date.get( Calendar.YEAR )
                                + "-" + ( date.get( Calendar.MONTH ) + 1 )
                                + "-" + date.get( Calendar.DAY_OF_MONTH )
                                + " " + date.get( Calendar.HOUR_OF_DAY )
                                + ":" + minuteString + ":" + secondString
                                + "'";
                    }
                }
                else if( identifier == TIME ) {
                    if( original.equals( "" ) ) {
                        result = "null";
                    }
                    else {
                        // Time of day only, hour unpadded, for example '9:07:04'.
                        DateTime date = new DateTime( original, false );
                        String minuteString = "";
                        String secondString = "";

                        int minute = date.get( Calendar.MINUTE );
                        int second = date.get( Calendar.SECOND );

                        if ( minute < 10 ) {
                            minuteString = "0" + minute;
                        }
                        else {
                            minuteString = "" + minute;
                        }
                        if ( second < 10 ) {
                            secondString = "0" + second;
                        }
                        else {
                            secondString = "" + second;
                        }

                        result = "'" + date.get( Calendar.HOUR_OF_DAY )
                                + ":" + minuteString + ":" + secondString + "'";
                    }
                }
				else if( identifier == FLOAT ) {
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					// Unlike Access, both outcomes are quoted and a true input is normalised to
					// '1' instead of keeping its original text.
					if( !original.trim().equals( "1" ) ) {
						result = "'0'";
					}
					else {
						result = "'1'";
					}
				}
			
			
			} else if ( dialect ==SqlDialect.SYBASE ) {

				if( identifier == PRIMARYKEY ) {
					result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
				}

				if( identifier == DATE_LITERAL ) {
					identifier = DATE;
				}
				if( identifier == DATETIME_LITERAL ) {
					identifier = DATETIME;
				}
				if( identifier == TIME_LITERAL ) {
					identifier = TIME;
				}

				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "/* " + original + " */";
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					result = "GO";
				}
				else if( identifier == IS_NULL ) {
					if( original.equals( "=" ) ) {
						result = "= NULL";
					}
					else {
						result = "<> NULL";
					}
				}
				else if( identifier == NULL ) {
					result = "NULL";
				}
				else if( identifier == NOT_NULL ) {
					result = "NOT NULL";
				}
				else if( original == null ) {
					result = "NULL";
				}
				else if( identifier == STRING ) {
					result = quote( original );
				}
				else if( identifier == DATE ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						result = "'" + date.get( Calendar.YEAR )
								+ "-" + ( date.get( Calendar.MONTH ) +1 )
								+ "-" + date.get( Calendar.DAY_OF_MONTH ) + "'";
					}
				}
				else if( identifier == DATETIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String minuteString = "";
						String secondString = "";

						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );

						if ( minute < 10 ) {
							minuteString = "0" + minute;
						}
						else {
							minuteString = "" + minute;
						}
						if ( second < 10 ) {
							secondString = "0" + second;
						}
						else {
							secondString = "" + second;
						}

						result = "'" + date.get( Calendar.YEAR )
								+ "-" + ( date.get( Calendar.MONTH ) + 1 )
								+ "-" + date.get( Calendar.DAY_OF_MONTH )
								+ " " + date.get( Calendar.HOUR_OF_DAY )
								+ ":" + minuteString + ":" + secondString
								+ "'";
					}
				}
				else if( identifier == TIME ) {
					if( original.equals( "" ) ) {
						result = "null";
					}
					else {
						DateTime date = new DateTime( original, false );
						String minuteString = "";
						String secondString = "";

						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );

						if ( minute < 10 ) {
							minuteString = "0" + minute;
						}
						else {
							minuteString = "" + minute;
						}
						if ( second < 10 ) {
							secondString = "0" + second;
						}
						else {
							secondString = "" + second;
						}

						result = "'" + date.get( Calendar.HOUR_OF_DAY )
								+ ":" + minuteString + ":" + secondString + "'";
					}
				}
				else if( identifier == FLOAT ) {
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					if( !original.trim().equals( "1" ) ) {
						result = "'0'";
					}
					else {
						result = "'1'";
					}
				}


			} else if ( dialect == SqlDialect.SQLSERVER7 || dialect == SqlDialect.SQLSERVER_JDBC || dialect == SqlDialect.SQLSERVER_NOBOOL ) {
				
				if( identifier == PRIMARYKEY ) {
					result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
				}

				if( identifier == DATE_LITERAL ) {
					identifier = DATE;
				}
				if( identifier == DATETIME_LITERAL ) {
					identifier = DATETIME;
				}
				if( identifier == TIME_LITERAL ) {
					identifier = TIME;
				}
				
				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "/* " + original + " */";
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					result = "GO";
				}
                else if( identifier == IS_NULL ) {
                    if( original.equals( "=" ) ) {
                        result = "IS NULL";
                    }
                    else {
                        result = "IS NOT NULL";
                    }
                }
				else if( identifier == NULL ) {
					result = "NULL";
				}
                else if( identifier == NOT_NULL ) {
                    result = "NOT NULL";
                }
				else if( original == null ) {
                    result = "NULL";
                }
				else if( identifier == STRING ) {
						 // Replaces char 128 with char 8364 before quoting, so that character is
						 // written with its Unicode value.
						 if( original != null && original.indexOf( EURO ) != -1 ) {
						 	 original = original.replace( EURO, EURO_UNICODE );
						 }
					result = quote( original );
				}
				else if( identifier == DATE ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						// Month and day are zero-padded with no separators: month index 2 and day
						// 5 give 'YYYY0305'.
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						result = "'" + date.get( Calendar.YEAR ) + monthString + dayString + "'";
					}
				}
				else if( identifier == DATETIME
						|| identifier == TIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						String minuteString = "";
						String secondString = "";
						
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
						result = "'" + date.get( Calendar.YEAR ) + monthString + dayString + " " + date.get( Calendar.HOUR_OF_DAY ) + ":" + minuteString + ":" + secondString + "'";
					}
				}
				else if( identifier == FLOAT ) {
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					// Same rule as Access: anything but a trimmed "1" becomes 0, and a true input
					// keeps its original text.
					if( !original.trim().equals( "1" ) ) {
						result = "0";
					}
				}
			
			
			} else if ( ( dialect == SqlDialect.ORACLE ) || ( dialect == SqlDialect.ORACLE_ODBC ) ) {
				
				if( identifier == PRIMARYKEY ) {
					result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
				}

				if( identifier == DATE_LITERAL ) {
					identifier = DATE;
				}
				if( identifier == DATETIME_LITERAL ) {
					identifier = DATETIME;
				}
				if( identifier == TIME_LITERAL ) {
					identifier = TIME;
				}
				
				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "/* " + original + " */";
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					result = ";";
				}
                else if( identifier == IS_NULL ) {
                    if( original.equals( "=" ) ) {
                        result = "IS NULL";
                    }
                    else {
                        result = "IS NOT NULL";
                    }
                }
				else if( identifier == NULL ) {
					result = "NULL";
				}
                else if( identifier == NOT_NULL ) {
                    result = "NOT NULL";
                }
				else if( original == null ) {
                    result = "NULL";
                }
				else if( identifier == STRING ) {
					result = quote( original );
				}
				else if( identifier == DATE ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						// The literal text and the mask given as the second TO_DATE argument must
						// match. The output is TO_DATE( 'YYYY-03-05', 'YYYY-mm-dd' ) for month 3,
						// day 5.
						result = "TO_DATE( '" + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + "', 'YYYY-mm-dd' )";
					}
				}
				else if( identifier == DATETIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						// The hour is padded here, unlike in the Access and SQL Server blocks, so
						// that the HH24:MI:SS mask lines up: hour 9 becomes 09.
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
							
						result = "TO_DATE( '" + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + " " + hourString + ":" + minuteString + ":" + secondString + "', 'YYYY-mm-dd HH24:MI:SS' )";
                    }
                }
				else if( identifier == TIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
							
						// The time of day alone goes into TO_DATE with a time-only mask, for
						// example TO_DATE( '09:07:04', 'HH24:MI:SS' ).
						result = "TO_DATE( '" + hourString + ":" + minuteString + ":" + secondString + "', 'HH24:MI:SS' )";
					}
				}
				else if( identifier == FLOAT ) {
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					// Quoted '0' or '1'; only a trimmed "1" gives '1'.
					if( !original.trim().equals( "1" ) ) {
						result = "'0'";
					}
					else
						result = "'1'";
				}
			
			
			} else if ( dialect == SqlDialect.INFORMIX ) {
				
				if( identifier == PRIMARYKEY ) {
					// Yields just PRIMARY KEY with a trailing space and ignores the name. A null
					// original still ends as NULL through the null check.
					result = "PRIMARY KEY ";
				}

				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "-- " + original;
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					result = ";";
				}
                else if( identifier == IS_NULL ) {
                    if( original.equals( "=" ) ) {
                        result = "IS NULL";
                    }
                    else {
                        result = "IS NOT NULL";
                    }
                }
				else if( identifier == NULL ) {
					// NULL becomes an empty string for this dialect, while NOT_NULL still yields
					// NOT NULL.
					result = "";
				}
                else if( identifier == NOT_NULL ) {
                    result = "NOT NULL";
                }
                else if( original == null ) {
                    result = "NULL";
                }
				else if( identifier == STRING ) {
					result = quote( original );
				}
				else if( identifier == DATE ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						// TO_DATE with %-style masks, for example TO_DATE( 'YYYY-03-05',
						// '%Y-%m-%d' ).
						result = "TO_DATE( '" + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + "', '%Y-%m-%d' )";
					}
				}
				else if( identifier == DATETIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
							
						// Full date and time, all parts padded, with the matching %Y-%m-%d
						// %H:%M:%S mask.
						result = "TO_DATE( '" + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + " " + hourString + ":" + minuteString + ":" + secondString + "', '%Y-%m-%d %H:%M:%S' )";
					}
				}
				else if( identifier == TIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
							
						result = "TO_DATE( '" + hourString + ":" + minuteString + ":" + secondString + "', '%H:%M:%S' )";
					}
				}
				else if( identifier == DATE_LITERAL ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						// An unquoted DATETIME literal with a YEAR TO DAY qualifier, for example
						// DATETIME( YYYY-03-05 ) YEAR TO DAY.
						result = "DATETIME( " + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + " ) YEAR TO DAY";
					}
				}
				else if( identifier == DATETIME_LITERAL ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
							
						// Same padded date and time, qualified YEAR TO SECOND.
						result = "DATETIME( " + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + " " + hourString + ":" + minuteString + ":" + secondString + " ) YEAR TO SECOND";
					}
				}
				else if( identifier == TIME_LITERAL ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
							
						// Time only, qualified HOUR TO SECOND, for example DATETIME( 09:07:04 )
						// HOUR TO SECOND.
						result = "DATETIME( " + hourString + ":" + minuteString + ":" + secondString + " ) HOUR TO SECOND";
					}
				}
				else if( identifier == FLOAT ) {
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					// Quoted '0' or '1', decided by a trimmed "1" as elsewhere.
					if( !original.trim().equals( "1" ) ) {
						result = "'0'";
					}
					else
						result = "'1'";
				}
			
			
			}
			
			
			// A separate if rather than part of the chain above. It is reached for every dialect,
			// but only its test decides whether it changes result.
			if( isMySql() ) {
			
				if( identifier == PRIMARYKEY ) {
					// Dots are removed from the key name first, so "a.b" gives CONSTRAINT PK_ab
					// PRIMARY KEY.
					result = "CONSTRAINT PK_" + StringUtils.replace( original, ".", "" ) + " PRIMARY KEY";
				}

				if( identifier == DATE_LITERAL ) {
					identifier = DATE;
				}
				if( identifier == DATETIME_LITERAL ) {
					identifier = DATETIME;
				}
				if( identifier == TIME_LITERAL ) {
					identifier = TIME;
				}
				
				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "/* " + original + " */";
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					result = ";";
				}
                else if( identifier == IS_NULL ) {
                    if( original.equals( "=" ) ) {
                        result = "IS NULL";
                    }
                    else {
                        result = "IS NOT NULL";
                    }
                }
                else if( identifier == NULL ) {
                    result = "NULL";
                }
                else if( identifier == NOT_NULL ) {
                    result = "NOT NULL";
                }
				else if( original == null ) {
					// A null DATETIME becomes an empty quoted string '' for MYSQL, but NULL for
					// MYSQL5 and for all other kinds.
					if( identifier == DATETIME
							&& dialect != SqlDialect.MYSQL5 ) {
						result = "''";
					}
					else {
						result = "NULL";
					}
				}
				else if( identifier == STRING ) {
					// Uses quoteMySql, which also doubles backslashes, unlike the quote used by
					// every other block.
					result = quoteMySql( original );
				}
				else if( identifier == DATE ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						result = "'" + date.get( Calendar.YEAR ) + "-" + ( date.get( Calendar.MONTH ) +1 ) + "-" + date.get( Calendar.DAY_OF_MONTH ) + "'";
					}
				}
				else if( identifier == DATETIME ) {
					// An empty DATETIME gives '' here rather than the null keyword used for DATE
					// and TIME.
					if( original.equals( "" ) ) {
						result = "''";
					}
					else {
						DateTime date = new DateTime( original, false );
						String minuteString = "";
						String secondString = "";

						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );

						if ( minute < 10 ) {
							minuteString = "0" + minute;
						}
						else {
							minuteString = "" + minute;
						}
						if ( second < 10 ) {
							secondString = "0" + second;
						}
						else {
							secondString = "" + second;
						}

						// Month, day and hour are unpadded and minutes and seconds padded, for
						// example 'YYYY-3-5 9:07:04'.
						result = "'" + date.get( Calendar.YEAR ) + "-" + ( date.get( Calendar.MONTH ) + 1 ) + "-" + date.get( Calendar.DAY_OF_MONTH ) + " " + date.get( Calendar.HOUR_OF_DAY ) + ":" + minuteString + ":" + secondString + "'";
					}
				}
				else if( identifier == TIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String minuteString = "";
						String secondString = "";
						
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
						result = "'" + date.get( Calendar.HOUR_OF_DAY ) + ":" + minuteString + ":" + secondString + "'";
					}
				}
				else if( identifier == FLOAT ) {
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					// Anything but a trimmed "1" becomes 0, and a true input keeps its original
					// text.
					if( !original.trim().equals( "1" ) ) {
						result = "0";
					}
				}
			
			
			}
			
			
			// HSQLDB and H2: padded, quoted dates and times, ";" separators, and boolean keywords
			// true and false.
			if( dialect == SqlDialect.HSQLDB || dialect == SqlDialect.H2 ) {

				if( identifier == PRIMARYKEY ) {
					result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
				}

				if( identifier == DATE_LITERAL ) {
					identifier = DATE;
				}
				if( identifier == DATETIME_LITERAL ) {
					identifier = DATETIME;
				}
				if( identifier == TIME_LITERAL ) {
					identifier = TIME;
				}

				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "/* " + original + " */";
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					result = ";";
				}
                else if( identifier == IS_NULL ) {
                    if( original.equals( "=" ) ) {
                        result = "IS NULL";
                    }
                    else {
                        result = "IS NOT NULL";
                    }
                }
				else if( identifier == NULL ) {
					result = "NULL";
				}
                else if( identifier == NOT_NULL ) {
                    result = "NOT NULL";
                }
                else if( original == null ) {
                    result = "NULL";
                }
				else if( identifier == STRING ) {
					result = quote( original );
				}
				else if( identifier == DATE ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						// Month and day are zero-padded, for example 'YYYY-03-05'.
						result = "'" + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + "'";
					}
				}
				else if( identifier == DATETIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;

						// Every part is padded, for example 'YYYY-03-05 09:07:04'.
						result = "'" + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + " " + hourString + ":" + minuteString + ":" + secondString + "'";
					}
				}
				else if( identifier == TIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String minuteString = "";
						String secondString = "";
						
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
						// Unlike DATETIME in this block, the hour is not padded here, so hour 9
						// gives '9:07:04'.
						result = "'" + date.get( Calendar.HOUR_OF_DAY ) + ":" + minuteString + ":" + secondString + "'";
					}
				}
				else if( identifier == FLOAT ) {
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					// Emits the keywords false and true instead of digits; only a trimmed "1"
					// counts as true.
					if( !original.trim().equals( "1" ) ) {
						result = "false";
					}
					else
						result = "true";
				}


			}
			
			
			// Progress: padded, quoted values, with '' rather than null for a missing or empty
			// DATETIME.
			if( dialect == SqlDialect.PROGRESS ) {
			
				if( identifier == PRIMARYKEY ) {
					result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
				}

				if( identifier == DATE_LITERAL ) {
					identifier = DATE;
				}
				if( identifier == DATETIME_LITERAL ) {
					identifier = DATETIME;
				}
				if( identifier == TIME_LITERAL ) {
					identifier = TIME;
				}
				
				if( identifier == TABLE ) {
					result = original;
				}
				else if( identifier == COMMENT ) {
					result = "/* " + original + " */";
				}
				else if( identifier == STATEMENT_SEPARATOR ) {
					result = ";";
				}
                else if( identifier == IS_NULL ) {
                    if( original.equals( "=" ) ) {
                        result = "IS NULL";
                    }
                    else {
                        result = "IS NOT NULL";
                    }
                }
				else if( identifier == NULL ) {
					result = "NULL";
				}
                else if( identifier == NOT_NULL ) {
					result = "NOT NULL";
				}
				else if( original == null ) {
					// A null DATETIME gives '' while every other value kind gives NULL.
					if( identifier == DATETIME ) {
						result = "''";
					}
					else {
						result = "NULL";
					}
				}
				else if( identifier == STRING ) {
					result = quote( original );
				}
				else if( identifier == DATE ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						result = "'" + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + "'";
					}
				}
				else if( identifier == DATETIME ) {
					// An empty DATETIME also gives '', whereas empty DATE and TIME give the null
					// keyword.
					if( original.equals( "" ) )
						result = "''";
					else {
						DateTime date = new DateTime( original, false );
						String monthString = "" + ( date.get( Calendar.MONTH) + 1 );
						if( monthString.length() == 1 )
							monthString = "0" + monthString;
						String dayString = "" + date.get( Calendar.DAY_OF_MONTH );
						if( dayString.length() == 1 )
							dayString = "0" + dayString;
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
						result = "'" + date.get( Calendar.YEAR ) + "-" + monthString + "-" + dayString + " " + hourString + ":" + minuteString + ":" + secondString + "'";
					}
				}
				else if( identifier == TIME ) {
					if( original.equals( "" ) )
						result = "null";
					else {
						DateTime date = new DateTime( original, false );
						String hourString = "";
						String minuteString = "";
						String secondString = "";
						
						int hour = date.get( Calendar.HOUR_OF_DAY );
						int minute = date.get( Calendar.MINUTE );
						int second = date.get( Calendar.SECOND );
						
						if( hour < 10 )
							hourString = "0" + hour;
						else
							hourString = "" + hour;
						if( minute < 10 )
							minuteString = "0" + minute;
						else
							minuteString = "" + minute;
						if( second < 10 )
							secondString = "0" + second;
						else
							secondString = "" + second;
						// Every part is padded here, for example '09:07:04'.
						result = "'" + hourString + ":" + minuteString + ":" + secondString + "'";
					}
				}
				else if( identifier == FLOAT ) {
					result = formatter.format( new Value( original, Value.FLOAT ).doubleValue() );
				}
				else if( identifier == INTEGER ) {
					result = "" + Value.toLong( original );
				}
				else if( identifier == BOOLEAN ) {
					// Quoted '0' or '1', with only a trimmed "1" giving '1'.
					if( !original.trim().equals( "1" ) ) {
						result = "'0'";
					}
					else
						result = "'1'";
				}
			
			
			}
			
		} catch( Exception ex ) {
			// The exception goes to ExceptionFormatter.handle and formatting stops. If DateTime
			// fails to parse the text in a date branch, result still holds the original text, and
			// that is returned.
			ExceptionFormatter.handle( ex );
		}
			
		// Returns the formatted text, or the input unchanged when nothing applied.
		return result;
	}
	
	
    /**
     * True for the two constants that f routes into its MySQL block.
     */
    public boolean isMySql() {
		return dialect == SqlDialect.MYSQL
				|| dialect == SqlDialect.MYSQL5;
	}
	
	
    /**
     * Matches the same two constants that f formats with TO_DATE.
     */
    public boolean isOracle() {
	    return dialect == SqlDialect.ORACLE
            || dialect == SqlDialect.ORACLE_ODBC;
    }


    /**
     * Groups all four SQL Server constants, even though f formats SQLSERVER differently from the
     * other three in null tests, dates and booleans.
     */
    public boolean isMssql() {
	    return dialect == SqlDialect.SQLSERVER
            || dialect == SqlDialect.SQLSERVER7
            || dialect == SqlDialect.SQLSERVER_JDBC
            || dialect == SqlDialect.SQLSERVER_NOBOOL;
    }


	/**
	 * Wraps the value in single quotes and doubles every embedded quote, so it's becomes 'it''s'.
	 * f calls this only after ruling out a null value.
	 */
	private static String quote( String value ) {
		return "'" + value.replace( "'", "''" ) + "'";
	}


	/**
	 * Doubles backslashes as well as single quotes, so a\b becomes 'a\\b' and it's becomes
	 * 'it''s'.
	 */
	private static String quoteMySql( String value ) {
		return "'" + value.replace( "\\", "\\\\" ).replace( "'", "''" ) + "'";
	}


}
