/*
 * Exposes one document as a commons-beanutils DynaBean. Property names are resolved to template
 * fields through DocumentTemplateDynaClass, and each read or write first passes the optional
 * access control. Values are then converted with ValueUtils in both directions. Mapped access and
 * indexed writes are refused, and an indexed read fetches the whole field and picks from its List.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

/**
 * 
 * DynaBean, which is backed by a document. Its properties are the fields of the document's
 * template, named like bean properties (see {@link DocumentTemplateDynaClass}); reads and writes
 * of a field are checked by the access control, if one is given.
 * 
 */
public class DocumentBean implements DynaBean {

	private Document document;
	private BeanAccessControl accessControl;
	private DocumentTemplateDynaClass dynaClass;


	/**
	 * @param accessControl may be null, then every field can be read and written
	 */
	public DocumentBean( Document document, BeanAccessControl accessControl ) {
		this.document = document;
		this.accessControl = accessControl;
		// The dyna class is built once per bean from the document's template; its property list is
		// computed lazily on the first lookup.
		this.dynaClass = new DocumentTemplateDynaClass( document.getTemplate() );
	}


	public Document getDocument() {
		return document;
	}


	public boolean contains( String name, String key ) {
		throw new UnsupportedOperationException( "Document fields are not mapped" );
	}


	public Object get( String name ) {
		// An unknown property name throws here, before the access check or any read from the
		// document.
		DynaProperty property = getDynaProperty( name );
		String field = dynaClass.getFieldName( name );
		if ( accessControl != null ) {
			accessControl.checkRead( document, field );
		}
		try {
			// The property's declared type, as chosen by getJavaType, tells ValueUtils which Java
			// class to unbox to. A conversion failure is rethrown unchecked because DynaBean.get
			// declares no checked exceptions.
			return ValueUtils.toObject( document.getValue( field ), property.getType() );
		} catch ( UnsupportedValueTypeException ex ) {
			throw new RuntimeException( ex );
		}
	}


	public Object get( String name, int index ) {
		// Going through get(name) means the access check and conversion still apply. An index out
		// of range throws from List.get.
		Object value = get( name );
		if ( value instanceof java.util.List ) {
			return ( (java.util.List<?>) value ).get( index );
		}
		throw new IllegalArgumentException( "Field " + name + " is no collection" );
	}


	public Object get( String name, String key ) {
		throw new UnsupportedOperationException( "Document fields are not mapped" );
	}


	public DocumentTemplateDynaClass getDynaClass() {
		return dynaClass;
	}


	public void remove( String name, String key ) {
		throw new UnsupportedOperationException( "Document fields are not mapped" );
	}


	public void set( String name, Object value ) {
		// The result is discarded; the call serves only to reject an unknown property before the
		// write check or the document is touched.
		getDynaProperty( name );
		String field = dynaClass.getFieldName( name );
		if ( accessControl != null ) {
			accessControl.checkWrite( document, field );
		}
		try {
			// null empties the field, keeping its type
			document.setValue( field, value == null
					? Value.create( document.getTemplate().getType( field ) )
					: ValueUtils.fromObject( value ) );
		} catch ( UnsupportedValueTypeException ex ) {
			throw new RuntimeException( ex );
		}
	}


	public void set( String name, int index, Object value ) {
		throw new UnsupportedOperationException( "Collection entries are set as a whole list" );
	}


	public void set( String name, String key, Object value ) {
		throw new UnsupportedOperationException( "Document fields are not mapped" );
	}


	private DynaProperty getDynaProperty( String name ) {
		DynaProperty property = dynaClass.getDynaProperty( name );
		if ( property == null ) {
			// Uses the template's type as the class name, so the message points at the template
			// that lacks the property.
			throw new IllegalArgumentException( "No field " + name + " in " + dynaClass.getName() );
		}
		return property;
	}

}
