/*
 * Turns Java values and Wert objects into MySQL literal text for SQL statements. formatWert reads
 * the Wert's type code and hands off to the matching typed method. Object and text paths both end
 * in formatString, and null inputs give the word null through formatNull. formatToSqlInFormat
 * builds an IN list entry by entry through formatInEntry, and no fields are kept between calls.
 */
package com.velnolor.persival.data;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Formatiert Wert-Objekte zur Darstellung auf MySQL
 * 
 */

final public class FormatWertForMySQL implements FormatWertFor {

    /** Formatiert einen BigDecimal-Wert */
    public String formatBigDecimal(BigDecimal iVal) {
        if (iVal==null) return formatNull();
        return iVal+"";
    }

    /** Formatiert einen byte-Wert */
    public String formatByte(byte iVal) {
        return iVal+"";
    }

    /** Formatiert einen java.util.Date-Wert als Datum */
    public String formatDate(java.util.Date iVal) {
        if (iVal==null) return formatNull();
        // Going through java.sql.Date drops the time of day, because its toString writes only
        // yyyy-mm-dd in the default time zone.
        java.sql.Date iDate = new java.sql.Date(iVal.getTime());
        return "'"+iDate+"'";
    }

    /** Formatiert einen Calendar-Wert als Datum */
    public String formatDate(java.util.Calendar iVal) {
        if (iVal==null) return formatNull();
        java.sql.Date iDate = new java.sql.Date(iVal.getTime().getTime());
        return "'"+iDate+"'";
    }

    /** Formatiert einen java.sql.Date-Wert */
    public String formatDate(java.sql.Date iVal) {
        if (iVal==null) return formatNull();
        return "'"+iVal+"'";
    }

    /** Formatiert einen Datum-Zeit-Wert */
    public String formatDateTime(java.util.Date iVal) {
        if (iVal==null) return formatNull();
        // A new SimpleDateFormat on each call keeps no formatter state between calls; the pattern
        // gives a 24-hour timestamp with seconds and no milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		return  "'"+sdf.format(iVal)+"'";
    }

    /** Formatiert einen double-Wert */
    public String formatDecimal(double iVal) {
        return iVal+"";
    }

    /** Formatiert einen int-Wert */
    public String formatInt(int iVal) {
        return iVal+"";
    }

    /** Formatiert einen boolean-Wert */
    public String formatLogical(boolean iVal) {
        // True becomes the quoted text '1' and false a quoted single space, not a number.
        if (iVal) return "'1'";
        return "' '";

    }


    /** Formatiert einen Long-Wert */
    public String formatLong(long iVal) {
        return iVal+"";
    }

    /** Formatiert einen null-Wert */
    public String formatNull() {
        return "null";
    }

    /** Formatiert einen null-Wert */
    public String formatNull(boolean iVal) {
        if (iVal) return "is null";
        return "is not null";
    }

    /** Formatiert einen short-Wert */
    public String formatShort(short iVal) {
        return iVal+"";
    }

    /** Formatiert einen String-Wert*/
    public String formatString(String iVal) {
        if (iVal==null) return formatNull();

        StringBuffer iBuf = new StringBuffer();

        for (int i=0;i<iVal.length();i++) {
            // Each single quote is written twice, so it's becomes 'it''s' and the text cannot
            // close the literal early.
            if (iVal.charAt(i)=='\'') iBuf.append('\'');
            iBuf.append(iVal.charAt(i));
        }


        return "'"+iBuf+"'";
    }

    /** Formatiert ein Object-Wert*/
    public String formatObject(Object iObj) {
        if (iObj==null) return formatNull();

        // An ArrayList is flattened to one string by Wert.formatCollectionAsString and then
        // quoted; any other object is quoted from its toString.
        if (iObj instanceof ArrayList) return formatString(Wert.formatCollectionAsString((ArrayList)iObj));

        return formatString(iObj+"");

    }

    public String formatWert(Wert iWert) {
        if (iWert==null) return formatNull();

        // Type codes without a case fall to default and give the literal null instead of an error.
        switch (iWert.getType()) {
            case Wert.TYPE_CHARACTER:
                return formatString(iWert.getCharacter());

            case Wert.TYPE_INTEGER:
                return formatLong(iWert.getInteger());

            case Wert.TYPE_DECIMAL:
                return formatDecimal(iWert.getDecimal());

            case Wert.TYPE_LOGICAL:
                return formatLogical(iWert.getLogical());

            case Wert.TYPE_DATE:
                return formatDate(iWert.getDate());

            case Wert.TYPE_DATETIME:
                return formatDateTime(iWert.getDate());

            case Wert.TYPE_BIGDECIMAL:
                return formatBigDecimal(iWert.getBigDecimal());

            case Wert.TYPE_OBJECT:
                return formatObject(iWert.getObject());


            default:
                return formatNull();
        }

    }
    public String formatToSqlInFormat(String iString,String iDelim, String dataType){

  		String retVal = "";
  	    String quotes= "'";
  	  	// DECIMAL or INTEGER, in any letter case, switch off quoting; any other or null data type
  	  	// keeps single quotes.
  	  	if(dataType != null){
  	  		if(dataType.equalsIgnoreCase("DECIMAL")){
  	  		  quotes = "";
  	  		}else if(dataType.equalsIgnoreCase("INTEGER")){
  	  		  quotes = "";
  	  		}
  	  	}
          // With null or empty input or a null delimiter the empty string is returned, not ().
          if(iString != null && iString.length()>0 && iDelim != null){
  			  int startIndex = 0;
  			  while(iString.indexOf(iDelim)>-1){
  			    startIndex = iString.indexOf(iDelim);
  				  	if(startIndex <= -1)
  				      break;
  				  	else{
  		  				if(retVal.length()>0)
  		  		  		  retVal+=",";
  				  		retVal+=formatInEntry(iString.substring(0, startIndex), quotes);
  				  	}
  				    // The cut skips one character past the match, so the delimiter is expected to
  				    // be one character long. Example: a#b'c with # and CHARACTER adds 'a' in the
  				    // loop, then 'b''c' after it, giving ('a','b''c').
  				    iString = iString.substring((startIndex+1));
  			  }
  			  if(retVal.length()>0)
  		        retVal+=",";
  			  retVal+=formatInEntry(iString, quotes);
  		  	  retVal= "("+retVal+")";
  		  }
  		 return retVal;
      }

    /** Formatiert einen Eintrag der IN-Liste; ohne Quotes muss er eine Zahl sein. */
    private String formatInEntry(String iEntry, String quotes){
        // Unquoted entries are trimmed and parsed as BigDecimal, so " 2.50" gives 2.50, while an
        // empty or non-numeric entry throws NumberFormatException.
        if (quotes.length()==0) return new BigDecimal(iEntry.trim()).toString();
        return quotes+iEntry.replace("'", "''")+quotes;
    }


}
