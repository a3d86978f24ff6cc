/*
 * Builds one named MappingAction for each matched XML element, created as an inner object of the
 * TemplateMappingEntity currently on top of the Digester stack.
 */
package com.cyteto.v20.document.mapping.digester;

import com.cyteto.v20.document.mapping.TemplateMappingEntity;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

public class MappingActionFactory extends AbstractObjectCreationFactory implements ObjectCreationFactory
{
    public Object createObject( Attributes attributes ) throws Exception
    {
        // peek leaves the entity on the stack, and the cast fails unless an entity sits on top.
        TemplateMappingEntity e = (TemplateMappingEntity)getDigester().peek();
        
        return e.new MappingAction( attributes.getValue( "name" ) );
    }


}
