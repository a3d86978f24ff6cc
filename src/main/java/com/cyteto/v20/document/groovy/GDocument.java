package com.cyteto.v20.document.groovy;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import groovy.lang.GroovyObjectSupport;

/**
 * Groovy view of a document: its fields read and write as properties, e.g. doc.g().Name.
 * Reads give the unboxed Java value; writes take a Value or a value Value can hold.
 */
public class GDocument extends GroovyObjectSupport {

	private Document document;


	public GDocument( Document document ) {
		this.document = document;
	}


	public Document getDocument() {
		return document;
	}


	@Override
	public Object getProperty( String name ) {
		if ( !document.hasValue( name ) ) {
			return super.getProperty( name );
		}
		return document.getValue( name ).unbox();
	}


	@Override
	public void setProperty( String name, Object value ) {
		if ( !document.hasValue( name ) ) {
			super.setProperty( name, value );
		}
		else if ( value instanceof Value ) {
			document.setValue( name, (Value) value );
		}
		else {
			document.setValue( name, Value.boxValue( value, document.getType( name ), null, null, Value.STRING ) );
		}
	}

}
