/*
 * Supplies the document template for the "Blocks" datastore. It builds a single Block document
 * type with a key Name field, a RavFile field and ten type/value user field pairs, and returns it
 * as a one-element collection.
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Block templates.
 */
public class BlockTemplates extends TemplateFactory {


    /**
     * Also used by BlocksDatastoreConfiguration as that datastore's name.
     */
    public final static String DATASTORE_NAME = "Blocks";

    public final static String TEMPLATE_NAME = "Block";


    public BlockTemplates () {
        super ( DATASTORE_NAME );
    }


    @Override
    public Collection<DocumentTemplate> create () {

        Collection<DocumentTemplate> templates = new ArrayList<> ();
        DocumentHelper helper = new DocumentHelper ();
        Document template;
        
        // Each put adds one line of the template definition: first the document type, then one
        // line per field.
        helper.put ( "DocumentType=Block" );
        helper.put ( "FieldName=Name Type=STRING IsKey=1" );
        helper.put ( "FieldName=RavFile Type=STRING IsKey=0" );
        // Produces Userfield_1_type and Userfield_1_value up to Userfield_10_*, the same keys that
        // TemplateContext reads. Only the type fields are tied to the BlockValueTypes collection.
        for ( int i = 1; i <= 10; ++ i ) {
            helper.put ( "FieldName=Userfield_" + i + "_type Type=STRING IsKey=0 Collection=BlockValueTypes" );
            helper.put ( "FieldName=Userfield_" + i + "_value Type=STRING IsKey=0" );
        }
        template = helper.getDocument ( null );
        templates.add ( new DocumentBasedTemplate ( template, DATASTORE_NAME, true ) );
        
        return templates;
        
    }


}
