/*
 * Turns an XML element into a flat map from each child's name to its text when reading; with the
 * flag set, values pass through unchanged.
 */
package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.util.xml.XmlNode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.w3c.dom.Element;

public class XmlExtraFieldsConverter implements Converter {

  private boolean toJson;

  public XmlExtraFieldsConverter( boolean toJson ) {

    this.toJson = toJson;

  }

  @Override
  public Object convert( Class type, Object value ) {

    if ( J.isNull( value ) ) { return null; }

    if ( this.toJson ) { return toJson( type, value ); }

    return fromJson( type, value );

  }

  private Object fromJson( Class type, Object value ) {

    Class<? extends Object> sourceType = value.getClass();

    // A value that already fits the target is returned as is, for example a HashMap for a Map
    // target.
    if ( type.isAssignableFrom( sourceType ) ) return value;

    Element element = null;

    if ( value instanceof Element ) {

      element = (Element)value;

    } else {

      if ( value instanceof XmlNode ) {

        element = ( (XmlNode)value ).getElement();

      } else {

        throw new ConversionException( "Source type " + sourceType
            + " not supported for target type " + type );

      }

    }

    // Both input forms are wrapped the same way, with a null parent, so the loop below treats them
    // alike.
    XmlNode node = new XmlNode( null, element );

    Map<String, Object> result = new HashMap<>();

    for ( int i = 0; i < node.size(); i++ ) {
      XmlNode child = node.getChild( i );
      // Only the text of each child is kept, so nested structure is lost, and a repeated child
      // name keeps the text of the last child with that name.
      result.put( child.getName(), child.getText() );
    }

    return result;

  }

  private Object toJson( Class type, Object value ) {

    return value;

  }

}
