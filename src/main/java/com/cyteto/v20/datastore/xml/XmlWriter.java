/*
 * Turns a Document into UTF-8 XML text in one of two ways, chosen by a static flag: either through
 * SerializableDocument and XmlSerializer, or through a hand-built XML tree. The File overload
 * opens the stream, hands it to the Writer overload and closes it when writing ends. The
 * hand-built path skips properties that equal the matching template property. It writes each field
 * as a child element with its type, expands collections into Element children and adds a caption
 * attribute for document links. It records the IO with LoadManager before writing the header, a
 * blank line and the tree.
 */
package com.cyteto.v20.datastore.xml;

import com.google.common.base.Charsets;
import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LoadManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.serializable.SerializableDocument;
import com.cyteto.v20.document.serializable.XmlSerializer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.apache.ecs.xml.XML;

public class XmlWriter {

    /**
     * Read once when the class loads, from the property with a default of "1", converted by
     * Value.toBoolean; since it is public, static and not final, changing it switches the format
     * for every instance at once.
     */
    public static boolean useNewSerializer = Value.toBoolean(
            System.getProperty( "bsm.datastore.xml.newStyle", "1" ) );

    private XmlSerializer serializer = new XmlSerializer();
    protected Document document;

    public XmlWriter(Document document) {
        this.document = document;
    }

    /**
     *
     * Schreibt das XMLDocument an den Ort mit dem uebergebenen File object.
     * @param autoClose wenn true wird der File writer im Anschluss an das Schreiben geschlosen.
     */
    public void write(
            File f,
            boolean autoClose )
                    throws IOException {
        // The writer is opened here, so it is always closed here once writing ends.
        Writer writer = new OutputStreamWriter( new FileOutputStream( f ), Charsets.UTF_8 );
        try {
            write( writer, autoClose );
        } finally {
            writer.close();
        }
    }

    /**
     * Schreibt das XMLDocument an den Ort des uebergebenen writer.
     */
    public void write(
            Writer writer,
            boolean autoClose )
                    throws IOException {

        if( useNewSerializer ) {
            SerializableDocument serializableDocument = SerializableDocument.fromDocument( document );
            serializer.createXml( serializableDocument, writer );
        } else {
            oldSerializer( writer );
        }

        // Closing here when autoClose is true means the caller must not write to the writer
        // afterwards.
        if( autoClose ) writer.close();
    }

    private void oldSerializer( Writer writer ) throws IOException {
        Application application = document.getApplication();

        DocumentTemplate template = document.getTemplate();
        // When the template is built from this very document, its link equals the document's own
        // link, so every property would match itself and be skipped; clearing the template makes
        // all properties get written.
        if ( template != null && template instanceof DocumentBasedTemplate ) {
            if ( J.equal(
                    ( (DocumentBasedTemplate) template ).getDocumentLink(),
                    document.createDocumentLink() ) )
                template = null;
        }

        XML documentNode = new XML( document.getType() );
        Map<String,Value> properties = document.getProperties();
        // When the map is null, no document-level attributes are written, and that includes
        // AccessRights, which sits inside this block.
        if( properties != null ) {
            Iterator<String> p = properties.keySet().iterator();
            while( p.hasNext() ) {
                String key = p.next();
                Value value = properties.get( key );
                Value templateValue;
                if ( template == null )
                    templateValue = null;
                else
                    templateValue = template.getProperty( key );
                // Example: template property Color=red and document Color=red gives no attribute,
                // while document Color=blue writes Color="blue".
                if ( templateValue != null && templateValue.equals( value ) )
                    continue;
                documentNode.addXMLAttribute( key,
                        StringUtils.encodeXML( value.stringValue(),
                                "UTF-8", true, true ) );
            }
            IndividualAccessRights accessRights = document.getAccessRights();
            if ( accessRights != null )
                documentNode.addXMLAttribute( "AccessRights",
                        StringUtils.encodeXML( accessRights.format(),
                                "UTF-8", true, true ) );
        }
        // Each field becomes a child element named after the field, with a Type attribute and
        // IsKey="1" for key fields.
        for ( int i = 0; i < document.size(); i++ ) {
            String fieldName = document.getName( i );
            XML node = new XML( fieldName );
            documentNode.addElement( node );
            byte type = document.getValue( i ).getType();
            if ( document.isKey( i ) ) {
                node.addXMLAttribute( "IsKey", "1" );
            }
            node.addXMLAttribute( "Type", Value.typeName( type ) );
            // The properties variable is reused here to hold this field's own properties, not the
            // document's.
            properties = document.getProperties( i );
            if ( properties != null ) {
                DocumentField templateField;
                // When there is no template, or it has no field of this name, templateField stays
                // null and every field property is written.
                if ( template == null )
                    templateField = null;
                else
                    templateField = template.getField( fieldName );
                Iterator<String> p = properties.keySet().iterator();
                while( p.hasNext() ) {
                    String key = p.next();
                    Value value = properties.get( key );
                    Value templateValue;
                    if ( templateField == null )
                        templateValue = null;
                    else
                        templateValue = templateField.getProperty( key );
                    if ( templateValue != null && templateValue.equals( value ) )
                        continue;
                    node.addXMLAttribute( key,
                            StringUtils.encodeXML( value.stringValue(), "UTF-8", true, true ) );
                }
            }
            // type 7: collection
            if ( type == Value.COLLECTION ) {
                ValueList collection = document.collectionValue( i );
                // A null collection leaves the element with its attributes but no Element
                // children.
                for ( int v = 0; collection != null && v < collection.size(); v++ ) {
                    Value value = collection.get( v );
                    byte valueType = value.getType();
                    XML entry = new XML( "Element" );
                    entry.addXMLAttribute( "Type", Value.typeName( valueType ) );
                    entry.addElement( StringUtils.encodeXML( value.stringValue(),
                            "UTF-8", true, true ) );
                    node.addElement( entry );
                }
            } else {
                node.addElement( StringUtils.encodeXML( document.stringValue( i ),
                        "UTF-8", true, true ) );
                // type 8: document link
                if ( type == Value.DOCUMENT_LINK ) {
                    // Special case: document links contain a caption
                    DocumentLink link = document.documentLinkValue( i );
                    if ( link != null ) {
                        // The link's own caption is tried first and the application's caption
                        // second; the ___cap attribute is left out when neither gives one.
                        String caption = link.checkCaption();
                        if ( caption == null && application != null )
                            caption = application.getCaption( link );
                        if ( caption != null )
                            node.addXMLAttribute( "___cap", StringUtils.encodeXML(
                                    caption, "UTF-8", true, true ) );
                    }
                }
            }
        }

        // The IO is tracked before anything is written, so it is counted even if a write below
        // fails.
        LoadManager.instance.trackIO();
        writer.write( XMLUtils.createXmlHeader( Charsets.UTF_8 ) );
        writer.write( "\n\n" );
        writer.write( documentNode.toString( "UTF8" ) );
    }

}
