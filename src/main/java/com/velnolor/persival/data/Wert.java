/*
 * Holds one tagged value (text, whole number, floating decimal, BigDecimal, boolean, date,
 * date-time or arbitrary object) together with an int type code that decides which field is read.
 * Every setter rewrites the type code, so the last setter called fixes how the getters and
 * compareTo read the value; a getter asked for a type it does not cover returns a neutral result
 * such as 0, false, null or "0000". Constructors go through the setters, and the String-plus-type
 * constructor parses text with fallbacks instead of throwing. Static helpers split and join list
 * contents using newlines or the system properties "felddelim", "refdelim" and "httpserver1" read
 * through Peril.
 */
package com.velnolor.persival.data;

import com.velnolor.persival.Peril;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Basisdatentyp fuer die anwendungsinterne Datenhaltung.
 * Konversionsroutinen fuer die Datentypen, z.B. Umrechnung DECIMAL -> CHARACTER. <br>
 * Objekte werden als ArrayList kodiert <br>
 * Datentyp BigDecimal nutzbar fuer Werte mit exakter Nachkommadarstellung.
 */
public class Wert {

	public static final int PRECISIONDEFAULT = 2; // default bei Berechnungen intern
	public static final int PRECISIONWHR = 2; // default fuer Anzeige Werte Waehrung
	public static final int PRECISIONWHRKALK = 3; // default Anzeige Werte Waehrung Kalkulation
	public static final int PRECISIONMWSTPROZ = 2; //default fuer Anzeige MwSt-Prozente
	public static final int PRECISIONLAGER = 2; //default fuer Anzeige Lagerbestaende
	public static final int PRECISIONSTKLVERBR = 3; //default fuer Anzeige Verbrauch Stueckliste
	
	// Datentypen
	public static final int TYPE_CHARACTER = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_DECIMAL = 2;
	public static final int TYPE_LOGICAL = 3;
	public static final int TYPE_DATE = 4;
	public static final int TYPE_DATETIME = 5;
	public static final int TYPE_OBJECT = 9;
	/**
	 * This is the state after the no-argument constructor, after setObject(null) and after an
	 * unknown code passed to the String constructor; getCharacter and toString return null for it.
	 */
	public static final int TYPE_NULL = 10;
	public static final int TYPE_BIGDECIMAL = 11;

	/**
	 * Type code that decides which of the value fields below counts; each setter rewrites it,
	 * while the other fields keep what they held before and the getters ignore them.
	 */
	private int type;

	private double decimal;
	private BigDecimal bigDecimal;
	private String character;
	private long integer;
	private Date date;
	private boolean logical;
	private Object object;

	public Wert() {
		this.type = TYPE_NULL;
	}

	/**
	 * Erzeugung aus ASCII-Repraesentation
	 * @param iVal ASCII-repraesentation
	 * @param iType Datentyp zur Konversion
	 */
	public Wert(String iVal, int iType) {
		// The code is stored before parsing, and every branch then calls a setter that sets it
		// again; the default branch overwrites it, so passing TYPE_BIGDECIMAL, TYPE_NULL or any
		// unknown code yields TYPE_NULL.
		this.type = iType;

		switch (getType()) {
		case TYPE_CHARACTER:
			this.setCharacter(iVal);
			break;

		case TYPE_INTEGER:
			// Long.parseLong rejects text such as "1.5", "" or null, and each of these falls back
			// to 0.
			try {
				this.setInteger(Long.parseLong(iVal));
			} catch (Exception ie) {
				this.setInteger(0);
			}
			break;

		case TYPE_DECIMAL:
			try {
				// Double.parseDouble expects a dot, so "1,5" fails and becomes 0.0, as does a null
				// iVal.
				this.setDecimal(Double.parseDouble(iVal));
			} catch (Exception ie) {
				this.setDecimal(0.0d);
			}
			break;

		case TYPE_LOGICAL:
			try {
				// Only the exact text "1" gives true; "true" gives false, and a null iVal throws
				// inside the try and also ends as false.
				this.setLogical(iVal.equals("1"));
			} catch (Exception ie) {
				this.setLogical(false);
			}
			break;

		case TYPE_DATE:
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Unparsable or null text falls back to the current time, not to a null date.
				this.setDate(sdf.parse(iVal));
			} catch (Exception ie) {
				this.setDate(new java.util.Date());
			}
			break;

		case TYPE_DATETIME:
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				this.setDateTime(sdf.parse(iVal));
			} catch (Exception ie) {
				this.setDateTime(new java.util.Date());
			}
			break;

		case TYPE_OBJECT:
			try {
				// A null iVal reaches setObject(null) and gives TYPE_NULL; otherwise the String
				// itself is stored as the object.
				this.setObject(iVal);
			} catch (Exception ie) {
				this.setObject(null);
			}
			break;

		default:
			this.type = TYPE_NULL;
			break;
		}
	}

	/**
	 * A null string is stored as "" by setCharacter.
	 */
	public Wert(String iValue) {
		this.type = TYPE_CHARACTER;
		this.setCharacter(iValue);
	}

	public Wert(BigDecimal iValue) {
		this.type = TYPE_BIGDECIMAL;
		this.setBigDecimal(iValue);
	}

	public Wert(float iValue) {
		this.type = TYPE_DECIMAL;
		this.setDecimal(iValue);
	}

	public Wert(double iValue) {
		// No type assignment is needed here because setDecimal sets TYPE_DECIMAL.
		this.setDecimal(iValue);
	}

	public Wert(double iValue, int iPrecision) {
		// The value is rounded before storing, e.g. (1.236, 2) stores 1.24; a negative precision
		// counts as 0.
		this.setDecimal(iValue, iPrecision);
	}

	public Wert(int iValue) {
		this.type = TYPE_INTEGER;
		this.setInteger(iValue);
	}

	public Wert(long iValue) {
		this.type = TYPE_INTEGER;
		this.setInteger(iValue);
	}

	public Wert(short iValue) {
		this.type = TYPE_INTEGER;
		this.setInteger(iValue);
	}

	public Wert(byte iValue) {
		this.type = TYPE_INTEGER;
		this.setInteger(iValue);
	}

	public Wert(char iValue) {
		// Only the character '1' gives true; '0', ' ' or any other char gives false.
		this.type = TYPE_LOGICAL;
		this.setLogical(iValue);
	}

	public Wert(boolean iValue) {
		this.type = TYPE_LOGICAL;
		this.setLogical(iValue);
	}

	public Wert(Date iValue) {
		this.type = TYPE_DATE;
		this.setDate(iValue);
	}

	/**
	 * Date-Objekt mit Uhrzeit
	 * @param iValue Date
	 * @param asDateTime nur zur Unterscheidung der Konstruktorsignatur, Date mit Uhrzeit
	 */
	public Wert(Date iValue, boolean asDateTime) {
		// The boolean's value is ignored, and only its presence selects DATETIME, so (d, false)
		// also builds a DATETIME.
		this.type = TYPE_DATETIME;
		this.setDateTime(iValue);
	}

	public Wert(java.sql.Date iValue) {
		this.type = TYPE_DATE;
		this.setDate(iValue);
	}

	public Wert(Calendar iValue) {
		this.type = TYPE_DATE;
		this.setDate(iValue);
	}

	public Wert(Vector<?> iValue) {
		// getCollection and isTypeCollection recognise only ArrayList objects, so they do not
		// treat a Vector value as a list; compareTo does, through AbstractList.
		this.type = TYPE_OBJECT;
		this.setObject(iValue);
	}

	/**
	 * This covers any argument not matched by a more specific overload at compile time. A Wert
	 * argument is copied field by field via clone, and any other object is wrapped. A null
	 * argument ends as TYPE_NULL, because setObject(null) overwrites the OBJECT code set just
	 * before it.
	 */
	public Wert(Object iValue) {
		if (iValue != null) {
			if (iValue instanceof Wert) {
				this.clone((Wert) iValue);
			} else {
				this.type = TYPE_OBJECT;
				this.setObject(iValue);
			}
		} else {
			this.type = TYPE_OBJECT;
			this.setObject(iValue);
		}

	}

	/**
	 * Converts only from DECIMAL, BIGDECIMAL and boxed Double, Float, Long or Integer objects;
	 * INTEGER values, text and everything else give 0.0, e.g. new Wert(5).getDecimal() is 0.0.
	 */
	public double getDecimal() {
		switch (type) {
		case TYPE_DECIMAL:
			return decimal;
		case TYPE_OBJECT:
			// einige Objekt-Darstellungen anbieten
			if (this.object instanceof Double)
				return ((Double) object).doubleValue();
			if (this.object instanceof Float)
				return ((Float) object).doubleValue();
			if (this.object instanceof Long)
				return ((Long) object).doubleValue();
			if (this.object instanceof Integer)
				return ((Integer) object).doubleValue();
			break;
		case TYPE_BIGDECIMAL:
			return this.bigDecimal.doubleValue();
		}
		return 0.0d;
	}

	/**
	 * BigDecimal-Objekt
	 * @return dto.
	 */
	public BigDecimal getBigDecimal() {
		// Returns null for every type except BIGDECIMAL, DECIMAL values included.
		switch (type) {
		case TYPE_BIGDECIMAL:
			return this.bigDecimal;
		default: 
				return null;
		}
	}

	/**
	 * BigDecimal-Objekt
	 * @param bigDecimal BigDecimal-Wert
	 */
	public void setBigDecimal(BigDecimal bigDecimal) {
		// A null argument is replaced by BigDecimal "0.0" (scale 1), so getBigDecimal does not
		// return null after this setter.
		if (bigDecimal == null) {
			this.type = TYPE_BIGDECIMAL;
			this.bigDecimal = new BigDecimal("0.0");
		} else {
			this.type = TYPE_BIGDECIMAL;
			this.bigDecimal = bigDecimal;
		}
	}

	public void setDecimal(double decimal) {
		this.type = TYPE_DECIMAL;
		this.decimal = decimal;
	}

	public void setDecimal(double decimal, int precision) {
		setDecimal(round(decimal, Math.max(0, precision)));
	}

	public void setDecimal(float decimal) {
		this.type = TYPE_DECIMAL;
		this.decimal = decimal;
	}

	/**
	 * Unlike the other getters, this one converts. Numbers go through string concatenation
	 * (10000000.0 prints as "1.0E7") and booleans become "1"/"0", while OBJECT and NULL values
	 * give null.
	 */
	public String getCharacter() {
		switch (this.type) {
		case TYPE_CHARACTER:
			if (this.character == null)
				return "";
			return this.character;

		case TYPE_INTEGER:
			return "" + this.integer;

		case TYPE_DECIMAL:
			return "" + this.decimal;

		case TYPE_LOGICAL:
			if (this.logical)
				return "1";
			return "0";

		case TYPE_DATE:
			if (this.date == null)
				return "";
			// DATE text uses dots, "yyyy.MM.dd", so it does not match the "yyyy-MM-dd" pattern the
			// String constructor parses.
			return (new SimpleDateFormat("yyyy.MM.dd", java.util.Locale.GERMANY)).format(date);
		case TYPE_DATETIME:
			if (this.date == null)
				return "";
			// The DATETIME text pattern differs from the "yyyy-MM-dd HH:mm:ss" format the string
			// constructor parses, so this output does not round-trip.
			return (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", java.util.Locale.GERMANY)).format(date);
		case TYPE_BIGDECIMAL:
			return "" + this.bigDecimal;
		}

		return null;
	}

	public void setCharacter(String character) {
		this.type = TYPE_CHARACTER;

		if (character == null) {
			this.character = "";
		} else {
			this.character = character;
		}
	}

	/**
	 * Double and Float objects are truncated toward zero (2.9 gives 2, -2.9 gives -2), and
	 * BigDecimal drops its fraction through intValue; DECIMAL values and text give 0.
	 */
	public long getInteger() {
		switch (type) {
		case TYPE_INTEGER:
			return this.integer;
		case TYPE_OBJECT:
			// einige Objekt-Darstellungen anbieten
			if (this.object instanceof Double)
				return ((Double) object).intValue();
			if (this.object instanceof Float)
				return ((Float) object).intValue();
			if (this.object instanceof Long)
				return ((Long) object).longValue();
			if (this.object instanceof Integer)
				return ((Integer) object).intValue();
			break;
		case TYPE_BIGDECIMAL:
			return this.bigDecimal.intValue();
		}
		return 0L;
	}

	public void setInteger(long integer) {
		this.type = TYPE_INTEGER;
		this.integer = integer;
	}

	public void setInteger(int integer) {
		this.type = TYPE_INTEGER;
		this.integer = integer;
	}

	public void setInteger(short integer) {
		this.type = TYPE_INTEGER;
		this.integer = integer;
	}

	public void setInteger(byte integer) {
		this.type = TYPE_INTEGER;
		this.integer = integer;
	}

	/**
	 * DATE and DATETIME share the date field, so both return it here as the stored reference.
	 */
	public Date getDate() {
		switch (type) {
		case TYPE_DATE:
		case TYPE_DATETIME:
			return date;
		}
		return null;
	}

	/**
	 * Only DATE is handled. A null date gives "0001-01-01", and any other date goes through
	 * java.sql.Date.toString, which yields yyyy-mm-dd in the default time zone; DATETIME and other
	 * types give null.
	 */
	public String getDateAsIso() {
		switch (type) {
		case TYPE_DATE:
			String retVal = "";

			if (date == null) {
				retVal = "0001-01-01";
			} else {
				java.sql.Date d = new java.sql.Date(date.getTime());
				retVal = d.toString();
			}
			return retVal;
		}
		return null;
	}

	/**
	 * Only DATE yields a real year; DATETIME, other types and a null date all give "0000".
	 */
	public String getDateYear() {
		switch (type) {
		case TYPE_DATE:
			String retVal = "";

			if (date == null) {
				retVal = "0000";
			} else {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(date);

				retVal = "" + gc.get(GregorianCalendar.YEAR);
			}
			return retVal;
		}
		return "0000";
	}

	/**
	 * A null date stays null under TYPE_DATE, so getCharacter then returns "" and getDateAsIso
	 * returns "0001-01-01".
	 */
	public void setDate(Date date) {
		this.type = TYPE_DATE;
		this.date = date;

		if (date == null)
			setToDefault();
	}

	public void setDate(java.sql.Date date) {
		this.type = TYPE_DATE;
		this.date = date;

		if (date == null)
			setToDefault();
	}

	public void setDate(Calendar date) {
		this.type = TYPE_DATE;
		// The Calendar is reduced to its Date instant, and the null check keeps getTime from being
		// called on null.
		this.date = (date == null) ? null : date.getTime();

		if (date == null)
			setToDefault();
	}

	public void setDateTime(Date date) {
		this.type = TYPE_DATETIME;
		this.date = date;

		if (date == null)
			setToDefault();
	}

	public boolean isLogical() {
		switch (this.type) {
		case TYPE_LOGICAL:
			return this.logical;
		}
		return false;
	}

	/**
	 * Same result as isLogical; both give false for any type other than LOGICAL.
	 */
	public boolean getLogical() {
		switch (this.type) {
		case TYPE_LOGICAL:
			return this.logical;
		}
		return false;
	}

	/**
	 * False gives a blank ' ' rather than '0', and setLogical(char) reads ' ' back as false.
	 */
	public char getLogicalAsChar() {
		switch (this.type) {
		case TYPE_LOGICAL:
			char l = ' ';
			if (logical) {
				l = '1';
			}
			return l;
		}
		return ' ';
	}

	public void setLogical(boolean logical) {
		this.type = TYPE_LOGICAL;
		this.logical = logical;
	}

	public void setLogical(char logical) {
		this.type = TYPE_LOGICAL;
		this.logical = (logical == '1');
	}

	public Object getObject() {
		switch (type) {
		case TYPE_OBJECT:
			return this.object;
		}
		return null;
	}

	/**
	 * A null object switches to TYPE_NULL without clearing the object field; getObject still
	 * returns null because it checks the type first.
	 */
	public void setObject(Object object) {

		if (object == null) {
			this.type = TYPE_NULL;
		} else {
			this.type = TYPE_OBJECT;
			this.object = object;
		}
	}

	public int getType() {
		return this.type;
	}

	/**
	 * BIGDECIMAL and NULL fall through to the default and report "CHARACTER".
	 */
	public String getBaseType() {
		switch (getType()) {
		case TYPE_CHARACTER:
			return "CHARACTER";
		case TYPE_INTEGER:
			return "INTEGER";
		case TYPE_DECIMAL:
			return "DECIMAL";
		case TYPE_LOGICAL:
			return "LOGICAL";
		case TYPE_DATE:
			return "DATE";
		case TYPE_DATETIME:
			return "DATETIME";
		case TYPE_OBJECT:
			return "OBJECT";
		default:
			return "CHARACTER";
		}
	}

	public void setToDefault() {
		switch (getType()) {
		case TYPE_CHARACTER:
			break;
		case TYPE_INTEGER:
			break;
		case TYPE_DECIMAL:
			break;
		case TYPE_LOGICAL:
			break;
		case TYPE_DATE:
			break;
		case TYPE_DATETIME:
			break;
		case TYPE_OBJECT:
			break;
		default:
			break;
		}
	}

	/**
	 * NULL values return null here.
	 */
	@Override
	public String toString() {
		// Differs from getCharacter: booleans print "true"/"false", dates use Date.toString, and
		// OBJECT values print their own toString.
		switch (getType()) {
		case TYPE_CHARACTER:
			return "" + this.character;

		case TYPE_INTEGER:
			return "" + this.integer;

		case TYPE_DECIMAL:
			return "" + this.decimal;

		case TYPE_LOGICAL:
			return "" + this.logical;

		case TYPE_DATE:
			return "" + this.date;

		case TYPE_DATETIME:
			return "" + this.date;
		case TYPE_OBJECT:
			return "" + this.object;
		case TYPE_BIGDECIMAL:
			return "" + this.bigDecimal;
		}

		return null;
	}

	/**
	 * Rueckgabe moegliche Werte als ArrayList
	 * @return ArrayList<Object> moegliche Werte
	 */
	public ArrayList<Object> getCollection() {
		// A list object is copied into a fresh list. Text is split on newlines by StringTokenizer,
		// which drops empty lines ("a\n\nb" gives [a, b]). Any other value becomes a one-element
		// list of its toString, which for TYPE_NULL is a single null element.
		ArrayList<Object> retVal = new ArrayList<Object>();
				
		if (this.getObject() instanceof ArrayList<?>) {
			retVal.addAll((ArrayList<?>) getObject());
		} else {
			if (type == TYPE_CHARACTER) {
				StringTokenizer t = new StringTokenizer(getCharacter(), "\n");
				
				while (t.hasMoreTokens()) {
					retVal.add(t.nextToken());
				}
			} else {
				retVal.add(this.toString());
			}
		}
		
		return retVal;
	}
	
	/**
	 * Wert auf Nachkommastellen runden
	 * @param iValue Zahlenwert
	 * @param iPrecision Nachkommastellen
	 * @return double gerundeter Wert
	 */
	public static double round(double iValue, int iPrecision) {
		// Scales, rounds with Math.round and scales back: round(1.236, 2) goes 123.6 to 124 to
		// 1.24. Math.round rounds halves upward, so -1.5 at precision 0 gives -1.0. Since
		// 2.345*100 is slightly below 234.5 in binary, round(2.345, 2) gives 2.34.
		return Math.round(iValue * Math.pow(10, iPrecision)) / Math.pow(10, iPrecision);
	}

	/**
	 * ArrayList<?>-Logik loesen
	 * @return true bei CHARACTER oder Liste 
	 */
    public static boolean isTypeCollection(Wert iWert) {
        if (iWert == null)
            return false;
        
        // Any CHARACTER value counts, even one without newlines, because getCollection splits
        // text.
        if (iWert.getType() == TYPE_CHARACTER)
        	return true;
        
        if ((iWert.getType() == TYPE_OBJECT) && (iWert.getObject() instanceof ArrayList<?>))
            return true;

        return false;
    }

	/**
	 * Rueckgabe Inhalt String bzw. ArrayList inkl. Typuntersuchung, stets gesplittet!
	 * @return String[] Inhalt
	 */
    public static String[] getCollection(Wert iWert) {
    	String[] retVal = null;
    	
        if (iWert == null)
            return retVal;

        if (iWert.getType() == TYPE_CHARACTER) {
            // Empty text yields null rather than an empty array. String.split keeps inner empty
            // lines but drops trailing ones, so "a\n\nb\n" gives [a, "", b], unlike the
            // StringTokenizer split in the instance getCollection.
            if (iWert.getCharacter().length() > 0)
            	retVal = iWert.getCharacter().split("\n");
        } else if ((iWert.getType() == TYPE_OBJECT) && (iWert.getObject() instanceof ArrayList)) {
        	ArrayList<?> v = ((ArrayList<?>) iWert.getObject());
            
            retVal = new String[v.size()];
            
            for (int i=0; i<v.size(); i++) {
            	// Every list element is taken by its toString(); null elements stay null.
            	retVal[i] = (v.get(i) == null) ? null : v.get(i).toString();  
            }
        }

        // Null is also returned for any type other than CHARACTER or an ArrayList OBJECT.
        return retVal;
    }

    /**
	 * Rueckgabe ArrayList als String
	 * @param aList Eingang als ArrayList<?> 
	 * @return String mit Delimitern
	 */
	public static String formatCollectionAsString(ArrayList<?> aList) {
		String retVal = "";
		
		if ((aList == null) || (aList.size() == 0))
			return retVal;
		
		// Only String elements are appended, and the delimiter goes before every element with an
		// index above 0; a leading non-String element, as in [5, "a"], therefore leaves the result
		// starting with the delimiter.
		for (int i=0; i<aList.size();i++) {
			if (aList.get(i) instanceof String) {
				if (i>0)
					retVal += (String) Peril.getSystemProperty("felddelim");
				
				retVal += aList.get(i);
			}
		}
		
		return retVal;
	}

	/**
	 * Rueckgabe String als ArrayList
	 * @param iString String mit Delimitern
	 * @return retVal ArrayList mit Inhalten 
	 */
	public static ArrayList<String> formatStringAsCollection(String iString) {
		ArrayList<String> retVal = new ArrayList<String>();
			
		if (iString == null)
			return retVal;
		
		// StringTokenizer treats each character of the delimiter as a separator and skips empty
		// fields, so with a delimiter ';' the text "a;;b" gives [a, b].
		StringTokenizer t = new StringTokenizer(iString, ((String) Peril.getSystemProperty("felddelim")));
		
		while (t.hasMoreTokens()) {
			retVal.add(t.nextToken());
		}
		
		return retVal;
	}

	/**
	 * Rueckgabe ArrayList aus String, fuer Anhaenge
	 * @param iString String mit Delimitern
	 * @return retVal ArrayList mit Inhalten 
	 */
	public static ArrayList<String> formatStringAsCollectionAnhang(String iString) {
		ArrayList<String> retVal = new ArrayList<String>();
		String tmpString = "", refDelim = (String) Peril.getSystemProperty("refdelim");
			
		if (iString == null)
			return retVal;
		
		StringTokenizer t = new StringTokenizer(iString, ((String) Peril.getSystemProperty("felddelim")));
		
		while (t.hasMoreTokens()) {
			tmpString = t.nextToken();
			
			// Tokens starting with "out" are prefixed with the httpserver1 property. Other tokens
			// that contain refdelim are rewritten: with delimiter D, the token "abcDxyz" becomes
			// "D.|Default|abc|1|abcDxyz". All remaining tokens pass unchanged.
			if (tmpString.startsWith("out")) {
				tmpString = "" + (String) Peril.getSystemProperty("httpserver1") + tmpString;
			} else {
				if (tmpString.indexOf(refDelim) > -1) {
					// Referenz um Praefix mit Teil vor dem Delimiter ergaenzen
					tmpString = "" + refDelim + ".|Default|" + tmpString.substring(0, tmpString.indexOf(refDelim)) + "|1|" + tmpString;
				}
			}
			
			retVal.add(tmpString);
		}
		
		return retVal;
	}

	/**
	 * Shallow copy: the BigDecimal, Date and object references are shared, so changing the Date of
	 * one Wert also changes the copy.
	 */
	private void clone(Wert iValue) {
		this.type = iValue.type;
		this.decimal = iValue.decimal;
		this.bigDecimal = iValue.bigDecimal;
		this.character = iValue.character;
		this.integer = iValue.integer;
		this.date = iValue.date;
		this.logical = iValue.logical;
		this.object = iValue.object;
	}

	/**
	 * Ausdruck als Long (JJJJDDD)
	 * @param iDate Datum
	 * @return long Tag als Zahl
	 */
	public static long getDayExpression(Date iDate) {
		if (iDate == null)
			return 0L;
		
		// Encodes the year times 1000 plus the day of the year, taken from the default calendar.
		// Values order like days, but differences jump across a year boundary: day 1 minus day 365
		// of the previous year gives 1000 + 1 - 365 = 636.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(iDate);
		return calendar.get(GregorianCalendar.YEAR) * 1000 + calendar.get(GregorianCalendar.DAY_OF_YEAR);
	}

	/**
	 * Vergleichsoperation gemaess eines Compare<br>
	 * @param compareWert
	 * @return 0: equal | -1: less | +1: higher | -1: different data types
	 */
	public int compareTo(Wert compareWert) {
		int retVal = 0;
		
		// A non-null argument of another type gives -1 from either side. A null argument is
		// handled per type below: +1 for numbers and dates, -1 for text, logical and object, and 0
		// for TYPE_NULL.
		if ((compareWert != null) && (this.type != compareWert.getType()))
			return -1;
		
		switch(this.type) {
			case TYPE_CHARACTER:
				if (compareWert == null) {
					retVal = -1;
				} else {
					// getCharacter does not return null for a CHARACTER value, so only equality
					// decides here, and unequal strings give -1 from both sides.
					if ((this.getCharacter() == null) && (compareWert.getCharacter() == null)) {
						retVal = 0;
					} else {
						if ((this.getCharacter() == null) && (compareWert.getCharacter() != null)) {
							retVal = -1;
						} else if (this.getCharacter().equals(compareWert.getCharacter())) {
							retVal = 0;
						} else {
							// nur eine Richtung
							retVal = -1;
						}
					} 
				}
				break;
			case TYPE_INTEGER:
				if (compareWert == null) {
					retVal = +1;
				} else {
					if (this.getInteger() == compareWert.getInteger()) {
						retVal = 0;
					} else if (this.getInteger() - compareWert.getInteger() < 0) {
						retVal = -1;
					} else {
						retVal = +1;
					}
				}
				break;
			case TYPE_DECIMAL:
			case TYPE_BIGDECIMAL:
				if (compareWert == null) {
					retVal = +1;
				} else {
					// BIGDECIMAL values are compared as doubles through getDecimal, so digits
					// beyond double precision are lost.
					if (this.getDecimal() == compareWert.getDecimal()) {
						retVal = 0;
					} else if (this.getDecimal() - compareWert.getDecimal() < 0) {
						retVal = -1;
					} else {
						retVal = +1;
					}
				}
				break;
			case TYPE_LOGICAL:
				if (compareWert == null) {
					retVal = -1;
				} else {
					// Unequal booleans give -1 from either side, with no order between true and
					// false.
					if (this.getLogical() == compareWert.getLogical()) {
						retVal = 0;
					} else {
						retVal = -1;
					}
				}
				break;
			case TYPE_DATE:
				if (compareWert == null) {
					retVal = +1;
				} else {
					if ((this.getDate() == null) && (compareWert.getDate() == null)) {
						retVal = 0;
					} else if ((this.getDate() == null) && (compareWert.getDate() != null)) {
						// null-Werte sind immer kleiner
						retVal = -1;
					} else if ((this.getDate() != null) && (compareWert.getDate() == null)) {
						retVal = +1;
					} else {
						// Only the calendar day counts, so two dates on the same day compare as 0
						// whatever their time. The result is the day-expression difference cast to
						// int, e.g. 636 across a year end, not just ±1.
						retVal = (int) (getDayExpression(this.getDate()) - getDayExpression(compareWert.getDate()));
					}
				}
				break;
			case TYPE_DATETIME:
				if (compareWert == null) {
					retVal = +1;
				} else {
					if ((this.getDate() == null) && (compareWert.getDate() == null)) {
						retVal = 0;
					} else if ((this.getDate() == null) && (compareWert.getDate() != null)) {
						// null-Werte sind immer kleiner
						retVal = -1;
					} else if ((this.getDate() != null) && (compareWert.getDate() == null)) {
						retVal = +1;
					} else {
						// DATETIME compares to the millisecond through Date.compareTo.
						retVal = this.getDate().compareTo(compareWert.getDate());
					}
				}
				break;
			case TYPE_OBJECT:
				if (compareWert == null) {
					retVal = -1;
				} else {
					if ((this.getObject() == null) && (compareWert.getObject() == null)) {
						retVal = 0;
					} else if ((this.getObject() == null) && (compareWert.getObject() != null)) {
						retVal = -1;
						} else if ((this.getObject() != null) && (compareWert.getObject() == null)) {
							retVal = -1;
						} else if (this.getObject() == compareWert.getObject()) {
							retVal = 0;
						} else if ((this.getObject() instanceof AbstractList) && ((compareWert.getObject() instanceof AbstractList))) {
							retVal = (((AbstractList<?>)(this.getObject())).equals((AbstractList<?>) (compareWert.getObject())) ? 0 : -1);
						} else {
							// nur eine Richtung
							retVal = -1;
						}
				}
				break;
			default: 
				// Reached for TYPE_NULL, so two NULL values compare as 0.
				retVal = 0;
				break;
		}
	
		return retVal;
	}

}
