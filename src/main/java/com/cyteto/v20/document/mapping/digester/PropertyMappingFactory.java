/*
 * Turns a propertyMapping element into a PropertyMapper by reflection. The "action" attribute
 * names a class that is looked up first in the standard package, then in the custom package, with
 * the IgnoreStub class as the fallback. The created mapper receives the element's "name" attribute
 * as its target field.
 */
package com.cyteto.v20.document.mapping.digester;

import com.cyteto.v20.document.mapping.TemplateMappingEntity;
import com.cyteto.v20.document.mapping.propertyMapper.PropertyMapper;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

public class PropertyMappingFactory extends AbstractObjectCreationFactory implements ObjectCreationFactory 
{
    public static final String PROPERTY_MAPPING_PACKAGE_STD              = "com.cyteto.v20.document.mapping.propertyMapper.standard";
    public static final String PROPERTY_MAPPING_PACKAGE_CUSTOM    = "com.cyteto.v20.document.mapping.propertyMapper.custom";
    
    public static final String PROPERTY_MAPPING_IGNORE_STUB = PROPERTY_MAPPING_PACKAGE_STD + ".IgnoreStub";
    
    /**
     * Create a subclass of PropertyMapper based on the "action" attribute defined in the "propertyMapping" parameters. 
     */
    public Object createObject( Attributes attributes ) throws Exception
    {
        // Hiermit wird eine bereits erstellte MappingAction erweitert.
        TemplateMappingEntity.MappingAction  entity = (TemplateMappingEntity.MappingAction) getDigester().peek();
        
        Class                               c;
        
        String className = attributes.getValue( "action" );
        // Only the first letter is upper-cased, so "trim" becomes "Trim"; a missing attribute
        // throws NullPointerException and an empty one throws StringIndexOutOfBoundsException.
        className = className.substring( 0, 1 ).toUpperCase() + className.substring( 1 );
        
        try
        {
            // A standard class takes precedence over a custom class of the same name.
            c = Class.forName( PROPERTY_MAPPING_PACKAGE_STD + "." + className );
        }
        catch( ClassNotFoundException ex )
        {
            try
            {
                c = Class.forName( PROPERTY_MAPPING_PACKAGE_CUSTOM + "." + className );
            }
            catch( ClassNotFoundException ex2 )
            {
                // If even the stub cannot be found, the ClassNotFoundException propagates to the
                // Digester.
                c = Class.forName( PROPERTY_MAPPING_IGNORE_STUB );
                // The stub is returned without any target field being set.
                return c.newInstance();
            }
        }
        
        // newInstance requires a public no-argument constructor.
        PropertyMapper propertyMapper = (PropertyMapper)c.newInstance();
        propertyMapper.setTargetField( attributes.getValue( "name" ) );

        return propertyMapper;

    }
    
}
