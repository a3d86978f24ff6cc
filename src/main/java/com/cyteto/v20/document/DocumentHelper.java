/*
 * Builds a Document from lines of parameters collected by put, in call order. The first line must
 * carry DocumentType and sets the document's properties; each later line adds one field value and
 * that field's properties. Once all lines are applied, the document is marked as new.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Hilfsklasse, um ein Object zu bauen.
 */
public class DocumentHelper {


    /**
     * One Parameters per put call; index 0 is the header line, the rest are fields.
     */
    private List<Parameters> parameters = new ArrayList<Parameters>();


    /**
     * @param line line
     */
    public void put( String line ) {
        parameters.add( new Parameters( line ) );
    }


    /**
     * @param application Application
     * @return Document
     * @exception DuplicateValueException Fehler
     */
    public Document getDocument( Application application ) throws DuplicateValueException {
        Document d = new Document( application );
        for( int i = 0; i < parameters.size(); i++ ) {
            Parameters line = parameters.get( i );
            if( i == 0 ) {
                // Document type
                String documentType = line.getValue( "DocumentType" );
                // The header line is required to carry DocumentType; without it the build stops at
                // once.
                if( documentType == null )
                    throw new NullPointerException( "Parameter 'DocumentType' missing in first line" );
                d.setType( documentType );
                // Restliche Parameter belegen die Dokument-Eigenschaften
                for( int p = 0; p < line.size(); p++ ) {
                    String n = line.getName( p );
                    String v = line.getValue( p );
                    // Every other header parameter becomes a document property, parsed with
                    // Value.create.
                    if( !n.equals( "DocumentType" ) )
                        d.setProperty( n, Value.create( v ) );
                }
            }
            else {
                // Werte !!!
                byte type = line.has( "Type" )
                    ? Value.type( line.getValue( "Type" ) )
                    : Value.STRING;
                // Defaults when absent: type STRING, not a key, persistent.
                boolean isKey = line.has( "IsKey" ) ? Value.toBoolean( line.getValue( "IsKey" ) ) : false;
                boolean isPersistent = line.has( "IsPersistent" ) ? Value.toBoolean( line.getValue( "IsPersistent" ) ) : true;
                String fieldName = line.getValue( "FieldName" );
                if( fieldName == null )
                    throw new NullPointerException( "Parameter 'FieldName' missing in line " + (i + 1) );
                String fieldValue = line.getValue( "FieldValue" );
                // Without FieldValue the field gets an empty value of the given type.
                if( fieldValue == null )
                    d.addValue( fieldName, Value.create( type ), isKey, isPersistent );
                else
                    d.addValue( fieldName, new Value( fieldValue, type ), isKey, isPersistent );
                // Properties
                for( int p = 0; p < line.size(); p++ ) {
                    String n = line.getName( p );
                    // IsPersistent is not in this skip list, so it is also stored as a field
                    // property.
                    if( n.equals( "FieldName" ) || n.equals( "Type" ) || n.equals( "IsKey" ) || n.equals( "FieldValue" ) )
                        continue;
                    String v = line.getValue( p );
                    d.setProperty( fieldName, n, Value.create( v ) );
                }
            }
        }
        // Set last, after all fields and properties are in place.
        d.setChangeState( ChangeState.New );
        return d;
    }


    /**
     * @param document document
     * @param values values
     */
    public static void setValues( Document document, String values ) {
        Parameters parameters = new Parameters( values );
        for( int p = 0; p < parameters.size(); p++ ) {
            String name = parameters.getName( p );
            String value = parameters.getValue( p );
            // Each named field must already exist; an unknown name throws, with the document's
            // debug text in the message.
            if( !document.hasValue( name ) )
                throw new NullPointerException( "Field '" + name + "' does not exist" + " in document " + document.debug() );
            // The text is read as the field's current type, so a field keeps its type when set.
            document.setValue( name, new Value( value, document.getValue( name ).getType() ) );
        }
    }


}
