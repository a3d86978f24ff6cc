package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.StringUtils;

import java.util.Vector;

/**
 * Liefert Information, wo die Unterschiede zwischen zwei Doks liegen.
 */
public class DocumentDifference {

    /**
     * Wert unspezifiert.
     * Constant UNSPECIFIED.
     */
    public static final byte UNSPECIFIED = 0;

    /**
     * Feld gibt es nur links.
     * Constant LEFT_FIELD_MISSING.
     */
    public static final byte LEFT_FIELD_MISSING = 1;

    /**
     * Feld gibt es nur rechts.
     * Constant RIGHT_FIELD_MISSING.
     */
    public static final byte RIGHT_FIELD_MISSING = 2;

    /**
     * Wert links und rechts unterschiedlich.
     * Constant VALUES_DIFFERENT.
     */
    public static final byte VALUES_DIFFERENT = 3;

    /**
     * Differenzen.
     * Durch Doppelpunkt getrennter String mit Typ und Feldname.
     */
    protected Vector differences;


    /**
     * Neuen Eintrag anlegen.
     *
     * @param type      type
     * @param fieldname fieldname
     */
    public void add( byte type, String fieldname ) {
        if( differences == null )
            differences = new Vector();
        differences.addElement( type + ":" + fieldname );
    }


    /**
     * Neuen Eintrag anlegen.
     *
     * @param type      type
     * @param fieldname String
     */
    public void addDifference( byte type, String fieldname ) {
        add( type, fieldname );
    }


    /**
     * Anzahl Differenzen.
     *
     * @return size
     */
    public int size() {
        // Zero before the first add, because the list does not exist yet.
        return differences == null ? 0 : differences.size();
    }


    /**
     * Type of difference.
     *
     * @param index index
     * @return Typ of difference
     */
    public byte getType( int index ) {
        String type = (String) differences.elementAt( index );
        return (byte) Value.toInt(
            type.substring( 0, type.indexOf( ":" ) ) );
    }


    /**
     * Type of difference.
     *
     * @param index index
     * @return Typ of difference
     */
    public byte getTypeOfDifference( int index ) {
        return getType( index );
    }


    /**
     * Liefert fieldname.
     *
     * @param index index
     * @return Fieldname
     */
    public String getFieldname( int index ) {
        String difference = (String) differences.elementAt( index );
        return difference.substring( difference.indexOf( ":" ) + 1 );
    }


    /**
     * Seine textuelle Darstellung.
     *
     * @return String
     */
    public String toString() {
        String result = "";
        String sep = "unspecified: ";
        for( int i = 0; i < size(); i++ ) {
            if( getTypeOfDifference( i ) == UNSPECIFIED ) {
                result += sep + getFieldname( i );
                sep = ", ";
            }
        }
        sep = result.length() == 0 ? "values different: " : " ... values different: ";
        for( int i = 0; i < size(); i++ ) {
            if( getTypeOfDifference( i ) == VALUES_DIFFERENT ) {
                result += sep + getFieldname( i );
                sep = ", ";
            }
        }
        sep = " ... left fields missing: ";
        for( int i = 0; i < size(); i++ ) {
            if( getTypeOfDifference( i ) == LEFT_FIELD_MISSING ) {
                result += sep + getFieldname( i );
                sep = ", ";
            }
        }
        sep = " ... right fields missing: ";
        for( int i = 0; i < size(); i++ ) {
            if( getTypeOfDifference( i ) == RIGHT_FIELD_MISSING ) {
                result += sep + getFieldname( i );
                sep = ", ";
            }
        }
        return result;
    }


    /**
     * Textuelle Darstellung, ein Eintrag pro Zeile.
     *
     * @return Text zum debuggen
     */
    public String debug() {
        return StringUtils.change( ", ", "\n", toString() );
    }


    /**
     * Formatierter Strings für den Typ.
     *
     * @param application application
     * @param type        type
     * @return String
     */
    public static String typeName( Application application, byte type ) {
        if( application != null ) {
            if( type == VALUES_DIFFERENT )
                return application.getCaption(
                    "DocumentDifference", "VALUES_DIFFERENT" );
            else if( type == LEFT_FIELD_MISSING )
                return application.getCaption(
                    "DocumentDifference", "LEFT_FIELD_MISSING" );
            else if( type == RIGHT_FIELD_MISSING )
                return application.getCaption(
                    "DocumentDifference", "RIGHT_FIELD_MISSING" );
            return application.getCaption(
                "DocumentDifference", "UNSPECIFIED" );
        }
        else {
            if( type == VALUES_DIFFERENT )
                return "VALUES_DIFFERENT";
            else if( type == LEFT_FIELD_MISSING )
                return "LEFT_FIELD_MISSING";
            else if( type == RIGHT_FIELD_MISSING )
                return "RIGHT_FIELD_MISSING";
            return "UNSPECIFIED";
        }
    }


    /**
     * Formatierter Strings für den Typ ohne application.
     * Englische Texte.
     *
     * @param type type
     * @return String
     */
    public static String typeName( byte type ) {
        return typeName( null, type );
    }

}
