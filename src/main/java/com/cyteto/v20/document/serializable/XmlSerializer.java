/*
 * Writes a SerializableDocument as XML text to a Writer: an optional header, a root element named
 * after the document type with the document properties as attributes, and one child element per
 * field with its properties as attributes. A field's content is its escaped value or, for
 * collections, nested Element children each with a Type attribute. The setters choose indent
 * width, sorted or insertion order of attributes, one attribute per line, line break string,
 * charset and header; createXml reads all of them on each call.
 */
package com.cyteto.v20.document.serializable;

import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.XMLUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;

public class XmlSerializer {

    private int indent = 2; // amount of spaces to indent
    private boolean propertyPerLine = true; // put each property on a new line
    private boolean sortDocumentProperties = true; // sort document properties instead of keeping the original order
    private boolean sortFieldProperties = true; // sort field properties instead of keeping the original order
    private Charset charset = Charset.forName( "UTF-8" ); // charset of the written xml
    private String linebreak = "\n"; // either \n or \r\n
    private boolean createXmlHeader = true; // write xml header


    public int getIndent() {
        return indent;
    }


    public void setIndent( int indent ) {
        this.indent = indent;
    }


    public boolean isSortDocumentProperties() {
        return sortDocumentProperties;
    }


    public void setSortDocumentProperties( boolean sortDocumentProperties ) {
        this.sortDocumentProperties = sortDocumentProperties;
    }


    public boolean isSortFieldProperties() {
        return sortFieldProperties;
    }


    public void setSortFieldProperties( boolean sortFieldProperties ) {
        this.sortFieldProperties = sortFieldProperties;
    }


    public Charset getCharset() {
        return charset;
    }


    public void setCharset( Charset charset ) {
        this.charset = charset;
    }


    public String getLinebreak() {
        return linebreak;
    }


    public void setLinebreak( String linebreak ) {
        this.linebreak = linebreak;
    }


    public boolean isPropertyPerLine() {
        return propertyPerLine;
    }


    public void setPropertyPerLine( boolean propertyPerLine ) {
        this.propertyPerLine = propertyPerLine;
    }


    public boolean isCreateXmlHeader() {
        return createXmlHeader;
    }


    public void setCreateXmlHeader( boolean createXmlHeader ) {
        this.createXmlHeader = createXmlHeader;
    }


    public void createXml( SerializableDocument document, Writer writer ) throws IOException {

        // With indent 2 this is two spaces; field tags use one step, field attributes two and
        // collection elements three.
        final String ind = StringUtils.repeat( " ", indent );
        // The charset's display name is passed to every StringUtils.encodeXML call below.
        final String encoding = charset.displayName();

        // The header is followed by one empty line before the root tag.
        if( createXmlHeader ) {
            writer.append( XMLUtils.createXmlHeader( charset ) );
            writer.append( linebreak );
            writer.append( linebreak );
        }


        // The document type is written as given as the root tag name, and the same string closes
        // the document at the end.
        writer.append( "<" + document.getType() );

        // With no properties the start tag closes at once, as in <Type>; otherwise the > follows
        // the attributes.
        if( document.getProperties().size() == 0 ) {
            writer.append( ">" );
        }
        else {

            Collection<Property> properties = sortDocumentProperties ? document.getProperties().getSorted() : document.getProperties().getListed();

            for( Property property : properties  ) {

                // Each attribute starts on a new line indented one step, or after a single space
                // when propertyPerLine is off.
                writer.append( propertyPerLine ? linebreak + ind : " " );

                writer.append( property.getName() );
                writer.append( "=\"" );
                // Attribute values are escaped through StringUtils.encodeXML; attribute names are
                // written as given.
                writer.append( StringUtils.encodeXML( property.getValue(), encoding, true, true ) );
                writer.append( "\"" );
            }

            // The closing > sits on its own indented line, or after a trailing space.
            writer.append( propertyPerLine ? linebreak + ind : " " );
            writer.append( ">" );
        }
        

        // Each field starts after one empty line, indented one step, with its name as the tag.
        for( Field field : document.getFields() ) {

            writer.append( linebreak );
            writer.append( linebreak );
            writer.append( ind );
            writer.append( "<" + field.getName() );

            if( field.getProperties().size() == 0 ) {
                writer.append( ">" );
            }
            else {

                Collection<Property> properties = sortFieldProperties ? field.getProperties().getSorted() : field.getProperties().getListed();

                for( Property property : properties  ) {

                    // Field attributes use two indent steps, one deeper than the field tag itself.
                    writer.append( propertyPerLine ? linebreak + ind + ind : " " );

                    writer.append( property.getName() );
                    writer.append( "=\"" );
                    writer.append( StringUtils.encodeXML( property.getValue(), encoding, true, true ) );
                    writer.append( "\"" );
                }

                writer.append( propertyPerLine ? linebreak + ind + ind : " " );
                writer.append( ">" );
            }


            // The value follows the start tag with no whitespace, so the element's text is exactly
            // the escaped value.
            if( !field.isCollection() ) {
                writer.append( StringUtils.encodeXML( field.getValue(), encoding, true, true ) );
            }
            else {
                // Each entry goes on its own line at three indent steps, with both type and value
                // escaped.
                for( CollectionEntry collectionEntry : field.getCollectionEntries() ) {
                    writer.append( linebreak );
                    writer.append( ind );
                    writer.append( ind );
                    writer.append( ind );
                    writer.append( "<Element Type=\"" );
                    writer.append( StringUtils.encodeXML( collectionEntry.getType(), encoding, true, true ) );
                    writer.append( "\">" );
                    writer.append( StringUtils.encodeXML( collectionEntry.getValue(), encoding, true, true ) );
                    writer.append( "</Element>" );
                }

                // A collection field's closing tag goes on a new line at two indent steps.
                writer.append( linebreak );
                writer.append( ind );
                writer.append( ind );
            }

            writer.append( "</" + field.getName() + ">" );
        }


        // The root closing tag follows an empty line and the output ends with one line break; the
        // writer is neither flushed nor closed here.
        writer.append( linebreak );
        writer.append( linebreak );
        writer.append( "</" + document.getType() + ">" );
        writer.append( linebreak );
    }

}
