package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.util.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.w3c.dom.Element;

/**
 * Converts a Java object from and to xml arrays/lists.
 *
 */
public class XmlArrayConverter implements Converter {

	private boolean toXml;

	/**
	 * Creates a converter which supports conversions to and from xml.
	 * @param toXml <code>true</code>=convertes to xml, <code>false</code>=converts
	 * from xml.
	 */
	public XmlArrayConverter( boolean toXml ) {
		this.toXml = toXml;
	}

	@Override
	public Object convert( Class type, Object value ) {

		// Handle nulls
		if ( J.isNull( value ) ) {
			return null;
		}

		if ( toXml ) {
			// Convert to xml
			return toXml( type, value );
		} else {
			// Convert from xml
			return fromXml( type, value );
		}
	}

	/**
	 * Converts from xml (<List><Item>...</Item></List>) list of strings
	 * @param type The target type. Only List.class and List.class.isAssignableFrom(type).
	 * @param value The source value. Only XmlNode.class (including sub classes) and Element.
	 * @return The target value
	 */
	private Object fromXml( Class type, Object value ) {
		Class<?> sourceType = value.getClass();
		// A source already assignable to the target is passed through.
		if (  type.isAssignableFrom( sourceType ) ) {
			// No conversion
			return value;
		}
		Element element = null;
		if ( value instanceof Element ) {
			element = (Element)value;
		} else if ( value instanceof XmlNode ) {
			element = ((XmlNode)value).getElement();
		} else {
			// Not supported
			throw new ConversionException( "Source type " + sourceType + " not supported for target type " + type );
		}
		// Wrapped with a null parent only to walk the element's children.
		XmlNode node = new XmlNode( null, element );
		List<String> result = new ArrayList<>();
		for ( int i = 0; i < node.size(); i++ ) {
			XmlNode child = node.getChild( i );
			// Child element names are ignored; each child's text becomes one list entry, in order.
			result.add( child.getText() );
		}
		return result;
	}

	/**
	 * Converts to xml: Not implemented, do not call this ;-)
	 * @param type The target type
	 * @param value The source value
	 * @return The target value
	 */
	private Object toXml( Class type, Object value ) {
		// Returns the value as is, so no xml is built in this direction.
		return value;
	}

}
