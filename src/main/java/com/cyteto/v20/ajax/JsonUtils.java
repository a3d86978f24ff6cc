/*
 * Converts between the document model's typed values and JSON for the ajax layer. jsonValue and
 * jsonCollection turn a Value into plain objects for output, recursing for collections. setValue
 * goes the other way: it parses a submitted string according to the type the target field already
 * holds, and uses valueList for collection fields. getValidity renders a document's invalid fields
 * as JSON entries, the set and getString helpers wrap checked JSON exceptions, and the areEqual
 * overloads compare JSON trees structurally by recursing through each other.
 */
package com.cyteto.v20.ajax;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.util.CollectionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class JsonUtils {

    /**
     * Type codes sent for a validity entry; they match the bytes Severity.toByte gives for Warning
     * and Error.
     */
    private static final String WARNING = "1";
    private static final String ERROR = "2";


    /**
     * Maps each value type to a JSON-ready Java object; dates, date-times and times go out as the
     * result of getTime() rather than as formatted text, and a document link goes out as its
     * string form. A null Value, or a mapping that yields null, returns the empty string, so
     * callers never receive null. Any type outside the listed ones throws a RuntimeException.
     */
    public static Object jsonValue( Value value ) {

        Object jsonValue = null;

        if ( ! value.isNull() ) {

            byte type = value.getType();

            if ( type == Value.STRING ) { // string
                jsonValue = value.stringValue();
            }
            else if ( type == Value.INTEGER ) { // integer
                jsonValue = value.intValue();
            }
            else if ( type == Value.FLOAT ) { // double
                jsonValue = value.doubleValue();
            }
            else if ( type == Value.BOOLEAN ) { // boolean
                jsonValue = value.booleanValue();
            }
            else if ( type == Value.DATE ) { // date
                jsonValue = value.dateValue().getTime();
            }
            else if ( type == Value.DATETIME ) { // date and time
                jsonValue = value.dateTimeValue().getTime();
            }
            else if ( type == Value.TIME ) { // time
                jsonValue = value.timeValue().getTime();
            }
            else if ( type == Value.COLLECTION ) { // collection
                // Nested collections recurse through jsonCollection, so a list inside a list
                // becomes a nested List.
                jsonValue = jsonCollection( value.collectionValue() );
            }
            else if ( type == Value.DOCUMENT_LINK ) { // document link
                jsonValue = value.documentLinkValue() + "";
            }
            else {
                throw new RuntimeException( "Invalid value type: '" + type + "'" );
            }


        }

        if ( jsonValue == null ) {
            return "";
        }

        return jsonValue;

    }


    /**
     * Keeps the list order; each element goes through jsonValue, so null elements become empty
     * strings.
     */
    public static Collection<Object> jsonCollection( ValueList list ) {
        List<Object> jsonCollection = new ArrayList<Object>();
        for ( Value value : list ) {
            jsonCollection.add( jsonValue( value ) );
        }
        return jsonCollection;
    }



    /**
     * Parses a submitted string into the type the field already holds and stores it. Null input,
     * an absent field or a disabled field leave the document unchanged. A time is parsed with the
     * date-time format; the field keeps its time type.
     */
    public static void setValue( String valueStr, String fieldName, Document document,
            SimpleDateFormat dateTimeFormatter, SimpleDateFormat dateFormatter )
                    throws MalformedDocumentLinkException, ParseException, JSONException {
        if ( J.notNull( valueStr ) ) {

            Value value = null;

            if ( document.has( fieldName ) && document.isEnabled( fieldName ) ) {

                value = document.getValue( fieldName );

                // The current value's type, not the input, decides the parser, so a field holding
                // an integer rejects "1.5" with a NumberFormatException from the Integer
                // constructor.
                switch ( value.getType() ) {
                    case Value.STRING: // string
                        value = new Value( valueStr );
                        break;
                    case Value.INTEGER: // integer
                        value = new Value( new Integer( valueStr ).intValue() );
                        break;
                    case Value.FLOAT: // double
                        // Parsed as a double, so the full double precision is kept.
                        value = new Value( new Double( valueStr ).doubleValue() );
                        break;
                    case Value.BOOLEAN: // boolean
                        // Boolean parsing never fails: only "true" in any letter case gives true,
                        // and anything else gives false.
                        value = new Value( new Boolean( valueStr ).booleanValue() );
                        break;
                    case Value.DATE: // date
                        // SimpleDateFormat.parse throws ParseException when the start of the
                        // string does not match the pattern; the caller supplies the formatters,
                        // and they are not synchronized, so one instance must not be used by two
                        // threads at once.
                        value = new Value( dateFormatter.parse( valueStr ) );
                        break;
                    case Value.DATETIME: // date and time
                    case Value.TIME: // time
                        value = new Value( dateTimeFormatter.parse( valueStr ) );
                        break;
                    case Value.COLLECTION: // collection
                        // Expects a JSON array of objects that each carry an id; a non-null
                        // AllowedDocumentType property on the document turns the ids into document
                        // links, otherwise they stay strings. Example: [{"id":"a"},{"id":"b"}]
                        // without that property stores the list a, b.
                        Value allowedDocumentType = document.getProperty( "AllowedDocumentType" );
                        if (allowedDocumentType == null || allowedDocumentType.isNull()) {
                            value = valueList( new JSONArray( valueStr ), false );
                        } else {
                            value = valueList( new JSONArray( valueStr ), true );
                        }
                        break;
                    case Value.DOCUMENT_LINK: // document link
                        value = new Value( new DocumentLink( valueStr ) );
                        break;
                    default:
                        throw new RuntimeException( "Invalid value type: '" + value.getType() + "'" );

                }
                document.setValue( fieldName, value );
            }
        }
    }


    /**
     * Reads only the id member of each array element, in array order, and wraps the result in one
     * collection Value; an empty array gives an empty list. With documentLink true, a malformed id
     * raises MalformedDocumentLinkException and no list is returned.
     */
    public static Value valueList( final JSONArray jArray, boolean documentLink ) throws MalformedDocumentLinkException, JSONException {
        ValueList list = new ValueList();
        for ( int i = 0 ; i < jArray.length() ; i++ ) {
            String value = jArray.getJSONObject( i ).getString( "id" );
            if ( documentLink ) {
                list.add( new DocumentLink( value ) );
            }
            else {
                list.add( value );
            }
        }
        return new Value( list );
    }


    /**
     * Builds one JSON entry per invalid field. Each entry holds a type, a hex color from the
     * application's VisualConfig, and a text made of the localized field name, a colon and the
     * field's comment in the application's language. The create flag is passed unchanged to
     * document.getValidity. A field whose validity is neither WARNINGS nor INVALID still gets a
     * text but no type or color.
     */
    public static JSONArray getValidity( final Document document, boolean create ) throws JSONException {

        Application application = document.getApplication();
        VisualConfig visual = application.getComponentOfType( VisualConfig.class );

        DocumentValidity validity = document.getValidity( create );
        JSONArray jErrors = new JSONArray();

        Iterator<String> iterator = validity.invalidFields();

        while ( iterator.hasNext() ) { // for each invalid field

            JSONObject jError = new JSONObject();

            String fieldname = iterator.next();

            if ( validity.getValidity( fieldname ) == DocumentValidityTypes.WARNINGS ) { // warning
                jError.put( "type", WARNING );
                jError.put( "color", "#" + Value.toHex( visual.getWarningColor() ) );
            }

            else if ( validity.getValidity( fieldname ) == DocumentValidityTypes.INVALID ) { // error
                jError.put( "type", ERROR );
                jError.put( "color", "#" + Value.toHex( visual.getErrorColor() ) );
            }

            jError.put( "text", Loc.name( fieldname ).toString( application ) + ": "
                    + validity.getComment( fieldname, new Language( application.getLanguage() ) ) );

            jErrors.put( jError );

        }

        return jErrors;

    }



    /**
     * The set overloads let the compiler choose the matching put for each value type and rethrow
     * JSONException unchecked, so callers need no throws clause.
     */
    public static void set( JSONObject json, String field, String value ) {
        try {
            json.put( field, value );
        }
        catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


    public static void set( JSONObject json, String field, Object value ) {
        try {
            json.put( field, value );
        }
        catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


    public static void set( JSONObject json, String field, boolean value ) {
        try {
            json.put( field, value );
        }
        catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


    public static void set( JSONObject json, String field, JSONObject value ) {
        try {
            json.put( field, value );
        }
        catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }

    public static void set( JSONObject json, String field, JSONArray value ) {
        try {
            json.put( field, value );
        }
        catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }



    /**
     * Returns null when the field is absent; for a present field, any JSONException from
     * json.getString is rethrown unchecked.
     */
    public static String getString( JSONObject json, String field ) {
        if ( json.has( field ) ) {
            try {
                return json.getString( field );
            }
            catch ( JSONException ex ) {
                throw new RuntimeException( ex );
            }
        }
        return null;
    }



    /**
     * Return the pure string values of the given JSON array.
     * @param jsonArray May be null.
     * @return An array, never null, but may be empty.
     */
    public static String[] toStringArray( final JSONArray jsonArray )
        throws JSONException {
        if ( jsonArray == null ) {
            return new String[ 0 ];
        }
        String[] result = new String[ jsonArray.length() ];
        for ( int i = 0 ; i < result.length ; i++ ) {
            result[ i ] = jsonArray.getString( i );
        }
        return result;
    }



    /**
     * Unlike toStringArray, returns a mutable ArrayList; a null array gives an empty list, and the
     * elements are read with getString in order.
     */
    public static List<String> toStringList( final JSONArray jsonArray )
        throws JSONException {
        List<String> result = new ArrayList<String>();
        if ( jsonArray != null ) {
            for ( int i = 0 ; i < jsonArray.length() ; i++ ) {
                result.add( jsonArray.getString( i ) );
            }
        }
        return result;
    }



    /**
     * Structural equality: the two objects must carry the same member names, and then each value
     * pair is compared through the Object overload, which recurses into nested objects and arrays.
     */
    public static boolean areEqual( final JSONObject o1, final JSONObject o2 )
        throws JSONException {

        // getNames returns null for an object with no keys, which counts as an empty name list.
        List<String> fieldNames1 = fieldNames( o1 );
        List<String> fieldNames2 = fieldNames( o2 );

        if ( ! CollectionUtils.isEqualCollection( fieldNames1, fieldNames2 ) ) {
            return false;
        }

        for ( String fieldName : fieldNames1 ) {

            Object v1 = o1.get( fieldName );
            Object v2 = o2.get( fieldName );

            if ( ! areEqual( v1, v2 ) ) {
                return false;
            }

        }

        return true;
    }



    /**
     * Arrays.asList gives a fixed-size view, so the returned list must not be added to.
     */
    private static List<String> fieldNames( final JSONObject o ) {
        String[] names = JSONObject.getNames( o );
        return names == null ? new ArrayList<String>() : Arrays.asList( names );
    }



    /**
     * Order matters: arrays of equal length are compared index by index, so [1,2] and [2,1] are
     * unequal.
     */
    public static boolean areEqual( final JSONArray o1, final JSONArray o2 )
        throws JSONException {

        if ( o1.length() != o2.length() ) {
            return false;
        }

        for ( int i = 0 ; i < o1.length() ; i++ ) {

            Object entry1 = o1.get( i );
            Object entry2 = o2.get( i );

            if ( ! areEqual( entry1, entry2 ) ) {
                return false;
            }

        }

        return true;

    }



    /**
     * Objects and arrays only match their own kind, so an object against an array is false. Any
     * other value relies on equals, which makes an Integer 1 and a Long 1 unequal.
     */
    public static boolean areEqual( final Object v1, final Object v2 )
        throws JSONException {

        if ( v1 instanceof JSONObject ) {
            if ( ! ( v2 instanceof JSONObject ) ) {
                return false;
            }
            if ( ! areEqual( (JSONObject) v1, (JSONObject) v2 ) ) {
                return false;
            }
        }

        else if ( v1 instanceof JSONArray ) {
            if ( ! ( v2 instanceof JSONArray ) ) {
                return false;
            }
            if ( ! areEqual( (JSONArray) v1, (JSONArray) v2 ) ) {
                return false;
            }
        }

        else {
            if ( ! ( v1.equals( v2 ) ) ) {
                return false;
            }
        }

        return true;

    }


    /**
     * Treats null, strings, numbers, booleans and dates, subclasses included, as basic, so a
     * java.sql.Timestamp passes the Date check.
     */
    public static boolean isBasicType( Object pojo ) {

        if ( pojo == null ) {
            return  true;
        }

        if ( pojo instanceof String ) {
            return true;
        }

        if ( pojo instanceof Number ) {
            return true;
        }

        if ( pojo instanceof Boolean ) {
            return true;
        }


        if ( pojo instanceof Date ) {
            return true;
        }


        if ( pojo.getClass().isPrimitive() ) {
            return true;
        }


        return false;

    }



    /**
     * Both createJson overloads delegate to Pojos; the Iterable form is chosen at compile time for
     * any argument whose static type is Iterable.
     */
    public static JSONEntity createJson( final Object pojo ) {
        return Pojos.createJson( pojo );
    }



    public static JSONEntity createJson( final Iterable<?> pojos ) {
        return Pojos.createJson( pojos );
    }



    /**
     * Returns false for a null array; an element that cannot be read is logged and skipped, and
     * the scan goes on with the next index.
     */
    public static boolean contains( JSONArray array, String actionString ) {

        if ( array == null ) {
            return false;
        }

        for ( int i = 0 ; i < array.length() ; i++ ) {
            try {
                if ( J.equal( array.get( i ), actionString ) ) {
                    return true;
                }
            }
            catch ( JSONException ex ) {
                BsmLogger.log( ex );
            }
        }

        return false;

    }


}
