package com.cyteto.v20.util.xsd;

import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an XML Schema Definition Language (XSD)
 * document.
 * 
 * <p>
 * This XML schema definition utility does not have a complete range of all
 * XML schema attributes and elements to represent any possible XSD. Rather,
 * it provides methods to create XSDs that satisfy the following requirements:
 * 
 * <ul>
 *   <li>Complex types refer to types
 *   <li>Derived types and simple type unions with EmptyStringType
 *   <li>Elements and attributes refer to types
 * </ul>
 * 
 * </p>
 * 
 * 
 */
@XStreamAlias( "xsd:schema" )
public class Xsd {

    /**
     * Written as the xmlns:xsd attribute so the "xsd:" prefixes in the element aliases resolve to
     * the XML Schema namespace.
     */
    @XStreamAlias( "xmlns:xsd" )
    @XStreamAsAttribute
    String xmlns = "http://www.w3.org/2001/XMLSchema";

    @XStreamAlias( "elementFormDefault" )
    @XStreamAsAttribute
    String elementFormDefault = "unqualified";

    /**
     * The three lists are implicit, so their items appear directly under the schema element in
     * field order: elements, then complex types, then simple types. A list left null writes
     * nothing.
     */
    @XStreamImplicit
    private List<XsdElement> elements;

    @XStreamImplicit
    private List<ComplexType> complexTypes;

    @XStreamImplicit
    private List<SimpleType> simpleTypes;

    /**
     * Formats the DOM to a XML document
     * 
     * @param out
     *            Writes the formatted output
     */
    public void format( Writer out ) throws IOException {

        // The output is always written as UTF-8, whatever the Writer will later encode.
        Charset charset = Charset.forName( "UTF-8" );

        XStream xstream = new XStream();

        // Processing Xsd.class lets XStream find the aliases of the referenced classes through the
        // field types; a new XStream is built on every call.
        xstream.processAnnotations( Xsd.class );
        XStreamFile.toXml( xstream, out, this, charset );
    }

    /**
     * Creates the type and adds it to the schema, returning it so callers can fill in elements or
     * attributes.
     */
    public ComplexType addComplexType( String name, ComplexKind kind ) {
        ComplexType complex = new ComplexType( name, kind );
        addComplexType( complex );
        return complex;
    }

    public XsdElement addElement( String name, String type ) {
        XsdElement element = new XsdElement( name, type );
        addElement( element );
        return element;
    }

    public void addElement( XsdElement element ) {
        if ( elements == null ) {
            elements = new ArrayList<>();
        }
        elements.add( element );

    }

    public void addComplexType( ComplexType type ) {
        if ( complexTypes == null ) {
            complexTypes = new ArrayList<>();
        }
        complexTypes.add( type );

    }

    /**
     * Convenience form that returns the whole formatted document as a string.
     */
    public String format() throws IOException {
        StringWriter out = new StringWriter();
        format( out );
        return out.toString();
    }

    public void addSimpleType( SimpleType type ) {
        if ( simpleTypes == null ) {
            simpleTypes = new ArrayList<>();
        }
        simpleTypes.add( type );
    }

}
