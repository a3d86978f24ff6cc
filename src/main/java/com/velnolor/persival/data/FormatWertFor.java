/*
 * Declares how values become literal text for SQL on one database platform. The MySQL and Progress
 * implementations quote strings and dates, write numbers bare and map null to the word null.
 * formatToSqlInFormat turns a delimited string into a parenthesised IN list.
 */
package com.velnolor.persival.data;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Formatiert Werte für SQL-Anweisungen einer Datenbankplattform.
 */
public interface FormatWertFor {

    abstract public String formatWert(Wert iVal);
    abstract public String formatInt(int iVal);
    abstract public String formatLong(long iVal);
    abstract public String formatShort(short iVal);
    abstract public String formatByte(byte iVal);
    abstract public String formatString(String iVal);
    abstract public String formatBigDecimal(BigDecimal iVal) ;
    abstract public String formatDecimal(double iVal);
    abstract public String formatDate(java.util.Date iVal);
    abstract public String formatDateTime(java.util.Date iVal);
    abstract public String formatDate(java.sql.Date iVal);
    abstract public String formatDate(Calendar iVal);
    abstract public String formatLogical(boolean iVal);
    abstract public String formatNull();
    /**
     * In the shown implementations, true gives the suffix is null and false gives is not null,
     * rather than a value.
     */
    abstract public String formatNull(boolean iVal);
    abstract public String formatObject(Object iVal);
    abstract public String formatToSqlInFormat(String iString,String iDelim, String dataType);

}
