/*
 * Holds a producer's user reference, name, numeric id and set of account references. The set is
 * joined into a text list or turned into a SQL IN list.
 */
package com.velnolor.persival.data;

import com.velnolor.persival.Peril;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Darstellung eines Produzenten
 */
public class Produzent {

    public String xuserref = "";
    public String username = "";
    public int rid = 0;
    public HashSet<String> hXkontoref= new HashSet<String>();

    public String toString() {
        return "Produzent="+username+","+rid+","+hXkontoref;
    }

    /** liefert die hXkontoref als Liste zurück */
    public String getXkontoRefListe() {
        String retVal="";
        if (hXkontoref==null) return retVal;
        Iterator itXkontoref=hXkontoref.iterator();
        while(itXkontoref.hasNext()) {
            // The separator goes only between elements, and HashSet gives no fixed order.
            if (retVal.length()>0) retVal+=(String)Peril.getSystemProperty("felddelim");
            retVal+=(String)itXkontoref.next();
        }
        return retVal;
    }
    
    /** liefert die hXkontoref als SQL-IN-Liste zurück */
    public String getXkontoRefInFormat(FormatWertFor formatter) {
        String retVal=getXkontoRefListe();
        // Splitting on # matches the join only when felddelim is #; without a formatter entries
        // are wrapped unquoted, and with one an empty set gives the empty string.
        if (formatter==null) {            
            retVal="("+retVal.replace('#', ',')+")";
        } else {
           retVal=formatter.formatToSqlInFormat(retVal, "#", "CHARACTER");             
        }
        return retVal;
    }

}
