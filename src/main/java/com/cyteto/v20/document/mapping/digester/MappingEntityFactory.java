/*
 * Creates a fresh TemplateMappingEntity for each matched XML element, ignoring the element's
 * attributes and giving every entity the same processor that was passed to the factory.
 */
package com.cyteto.v20.document.mapping.digester;

import com.cyteto.v20.document.mapping.TemplateMappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

public class MappingEntityFactory extends AbstractObjectCreationFactory implements ObjectCreationFactory
{
    TemplateMappingProcessor proc;
    
    public MappingEntityFactory( TemplateMappingProcessor proc )
    {
        this.proc = proc;
    }
    
    /**
     * Called once per matching element, so each element yields its own entity.
     */
    public Object createObject( Attributes attributes ) throws Exception
    {
        return new TemplateMappingEntity( proc );
    }


}
