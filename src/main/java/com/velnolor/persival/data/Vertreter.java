/*
 * Holds a representative's user reference, name, numeric id, account reference, vgrrefs and
 * provart as public fields.
 */
package com.velnolor.persival.data;

/**
 * Darstellung eines Vertreters
 */
public class Vertreter {	
    public String xuserref = "";
    public String username = "";
    public int rid = 0;
    public String xkontoref = "";
    public String vgrrefs = "";
    public int provart = 0;

    public String toString() {
        return "Vtr="+username+","+rid+","+xkontoref;
    }
}
