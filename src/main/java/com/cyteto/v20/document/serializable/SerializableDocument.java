/*
 * Turns a Document into a plain tree of document properties and named Field objects, each with its
 * own properties and either one string value or a list of typed collection entries. fromDocument
 * reads the document properties first, then each field by index, recording its type, key flag,
 * properties and value. When the document has a template other than itself, properties equal to
 * the template's values are left out. XmlSerializer writes the result out.
 */
package com.cyteto.v20.document.serializable;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SerializableDocument {

    private String type;
    private Properties documentProperties = new Properties();
    /**
     * Keyed by field name in insertion order; a second field with the same name replaces the first
     * but keeps its position.
     */
    private Map<String, Field> fields = new LinkedHashMap<String, Field>();


    public SerializableDocument( String type ) {
        setType( type );
    }


    public Properties getProperties() {
        return documentProperties;
    }


    public void addField( Field field ) {
        fields.put( field.getName(), field );
    }


    public String getType() {
        return type;
    }


    public void setType( String type ) {
        this.type = type;
    }


    public static SerializableDocument fromDocument( Document document ) {

        SerializableDocument result = new SerializableDocument( document.getType() );

        Application application = document.getApplication();
        DocumentTemplate template = document.getTemplate();

        // True when the template is a DocumentBasedTemplate whose document link equals this
        // document's own link; such a template is then ignored below, so no property is skipped
        // for matching it.
        boolean isTemplateDocument = template != null && template instanceof DocumentBasedTemplate && J.equal( ((DocumentBasedTemplate) template).getDocumentLink(), document.createDocumentLink() );

        if( isTemplateDocument ) {
            template = null;
        }

        Map<String, Value> properties = document.getProperties();

        if( properties!= null ) {
            for( String name : properties.keySet() ) {

                Value value = properties.get( name );

                // don't store properties of a template that are the same as the template properties
                Value templateValue = template == null ? null : template.getProperty( name );

                // A property is dropped only when the template has a non-null value of the same
                // name that equals it; with no template, every property is kept.
                if( templateValue != null && templateValue.equals( value ) ) {
                    continue;
                }

                // Document properties are stored as strings only; unlike field values, their type
                // is not recorded.
                result.addProperty( new Property( name, value.stringValue() ) );
            }
            
            // Access rights are added only inside this branch, so a document with a null property
            // map gets no AccessRights entry.
            IndividualAccessRights individualAccessRights = document.getAccessRights();

            if( individualAccessRights != null ) {
                // This fixed name shares the map with ordinary properties, so a document property
                // also named AccessRights is replaced here.
                String name = "AccessRights";
                result.addProperty( new Property(name, individualAccessRights.format() ) );
            }
            
        }

        // Fields are visited by index, so their order in the result follows the document's order.
        for( int index = 0; index < document.size(); index++ ) {

            String fieldName = document.getName( index );
            Field field = new Field( fieldName );

            // The field is registered before it is filled; the map holds this same object, so
            // later additions still show up in the result.
            result.addField( field );

            byte type = document.getValue( index ).getType();

            // Only key fields get an IsKey property; other fields have none at all.
            if( document.isKey( index ) ) {
                // document key
                Property property = new Property( "IsKey", "1" );
                field.addProperty( property );
            }

            // add field type
            Property property = new Property( "Type", Value.typeName( type ) );
            field.addProperty( property );


            // add field properties
            properties = document.getProperties( index );

            if( properties != null ) {

                // Looked up once per field by name; a field missing from the template keeps all
                // its properties.
                DocumentField templateField = template == null ? null : template.getField( fieldName );

                for( String name : properties.keySet() ) {

                    Value value = properties.get( name );

                    Value templateValue = templateField == null ? null : templateField.getProperty( name );

                    // don't store properties of a template that are the same as the template properties
                    if( templateValue != null && templateValue.equals( value ) ) {
                        continue;
                    }

                    field.addProperty( new Property( name,  value.stringValue() ) );
                }
            }


            // 7: collection type
            if( type == Value.COLLECTION ) {

                ValueList collection = document.collectionValue( index );

                // A null collection leaves the field with no entries.
                for( int v = 0; collection != null && v < collection.size(); v++ ) {

                    Value value = collection.get( v );
                    String entryType = Value.typeName( value.getType() );
                    String entryValue = value.stringValue();
                    field.addCollectionEntry( new CollectionEntry( entryType, entryValue ) );
                }
            }
            else {

                // add field value

                field.setValue( document.stringValue( index ) );

                // 8: document link type
                if( type == Value.DOCUMENT_LINK ) {

                    DocumentLink documentLink = document.documentLinkValue( index );

                    if( documentLink != null ) {

                        // The link's own caption comes first; the application is asked only when
                        // that is null and an application exists, and with neither no ___cap
                        // property is written.
                        String caption = documentLink.checkCaption();

                        if( caption == null && application != null ) {
                            caption = application.getCaption( documentLink );
                        }

                        if( caption != null ) {
                            Property captionProperty = new Property( "___cap", caption );
                            field.addProperty( captionProperty );
                        }
                    }

                }

            }
        }

        return result;
    }


    public void addProperty( Property property ) {
        documentProperties.add( property );
    }


    public Collection<Field> getFields() {
        return fields.values();
    }


    public Field getField( String name ) {
        return fields.get( name );
    }

}
