/*
 * Checks four bean views. PasswordManagerConfig is filled from a Document. A DocumentBean refuses
 * fields through a BeanAccessControl. An XmlBean stores an int array. A RetypingBean reads and
 * writes list elements by index.
 */
package com.cyteto.v20.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.util.Retyper;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.xml.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.beanutils.LazyDynaBean;
import org.junit.Test;

public class BeansTest {


    /**
     * Builds a PasswordManager document with a Long, a String and an empty BOOLEAN field. Its
     * template is built from a copy of the document.
     */
    private static Document config() throws Exception {
        Document document = new Document( (Application) null );
        document.setType( "PasswordManager" );
        document.addValue( "PWMinLength", new Value( 8L ) );
        document.addValue( "MailSubject", new Value( "Reset" ) );
        document.addValue( "CheckPasswordQuality", Value.create( Value.BOOLEAN ) );
        document.setTemplate( new DocumentBasedTemplate( new Document( document, true, false ), null, false ) );
        return document;
    }


    @Test
    public void document2beanMapsFieldNamesAndKeepsValuesOfEmptyFields() throws Exception {
        // PWMinLength is stored as Long 8 and must come out as Integer 8. The empty boolean field
        // must give FALSE rather than null.
        PasswordManagerConfig config = new PasswordManagerConfig( config() );
        assertEquals( Integer.valueOf( 8 ), config.getPWMinLength() );
        assertEquals( "Reset", config.getMailSubject() );
        assertEquals( Boolean.FALSE, config.getCheckPasswordQuality() );
    }


    @Test
    public void documentBeanRefusesADeniedField() throws Exception {
        Document document = config();
        // The access control throws BeanAccessException for MailSubject on both read and write,
        // and lets every other field through.
        DocumentBean bean = new DocumentBean( document, new BeanAccessControl() {
            public void checkRead( Document document, String field ) {
                deny( field );
            }
            public void checkWrite( Document document, String field ) {
                deny( field );
            }
            private void deny( String field ) {
                if ( field.equals( "MailSubject" ) ) {
                    throw new BeanAccessException( field, null );
                }
            }
        } );
        // The bean name "pWMinLength" maps to the field PWMinLength, and the stored Long is
        // returned unchanged.
        assertEquals( 8L, bean.get( "pWMinLength" ) );
        try {
            bean.get( "mailSubject" );
            fail();
        } catch ( BeanAccessException expected ) {
        }
        try {
            bean.set( "mailSubject", "Other" );
            fail();
        } catch ( BeanAccessException expected ) {
        }
        // The refused set must leave the document's value as it was.
        assertEquals( "Reset", document.getValue( "MailSubject" ).stringValue() );
    }


    @Test
    public void xmlBeanStoresAnIntArrayAsItems() throws Exception {
        // The XmlBean works on an Xml with root element Root.
        XmlBean bean = new XmlBean( new Xml().setRoot( "Root" ), null );
        bean.set( "numbers", new int[] { 1, 2 } );
        // The int array must come back as a list of strings, one per item.
        assertEquals( Arrays.asList( "1", "2" ), bean.get( "numbers" ) );
    }


    @Test
    public void retypingBeanReadsAndWritesOneElementOfAList() throws Exception {
        // A mutable list is needed because the indexed set below writes into it.
        List<String> names = new ArrayList<>( Arrays.asList( "a", "b" ) );
        LazyDynaBean backing = new LazyDynaBean();
        backing.set( "names", names );
        RetypingBean bean = new RetypingBean( backing, new Retyper() );
        assertEquals( "b", bean.get( "names", 1 ) );
        bean.set( "names", 0, "c" );
        // The indexed set replaces element 0 in the backing list itself.
        assertEquals( Arrays.asList( "c", "b" ), backing.get( "names" ) );
    }

}
