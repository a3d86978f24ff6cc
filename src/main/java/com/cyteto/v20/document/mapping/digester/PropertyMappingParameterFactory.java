/*
 * Adds one type/value parameter from each matched element to the PropertyMapper on top of the
 * Digester stack, instead of creating a new object.
 */
package com.cyteto.v20.document.mapping.digester;

import com.cyteto.v20.document.mapping.propertyMapper.PropertyMapper;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

public class PropertyMappingParameterFactory extends AbstractObjectCreationFactory implements ObjectCreationFactory
{
    public Object createObject( Attributes attributes ) throws Exception
    {
        PropertyMapper             propertyMapper;
        
        // Bereits vorhandene propertyMapper-Instanz oben auf dem Digester-Stack holen.
        propertyMapper = (PropertyMapper)getDigester().peek();
        propertyMapper.addParameter( attributes.getValue( "type" ), attributes.getValue( "value" ) );
        
        // Null is returned because the parameter lives inside the existing mapper and has no
        // object of its own.
        return null;
    }

}
