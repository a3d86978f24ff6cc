package com.cyteto.v20.bean;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * 
 * Dynamic class of a document template: one property per field, named like a bean property
 * (the field name with a lower case first letter) and typed by the Java class the field's values
 * unbox to.
 * 
 */
public class DocumentTemplateDynaClass implements DynaClass {

	private DocumentTemplate template;
	private DynaProperty[] dynaProperties;
	private Map<String, String> fieldNames;


	public DocumentTemplateDynaClass( DocumentTemplate template ) {
		this.template = template;
	}


	public String getName() {
		return template.getType();
	}


	public DynaProperty getDynaProperty( String name ) {

		if ( J.isNull( name ) ) {
			throw new IllegalArgumentException( "No property name given" );
		}

		for ( DynaProperty property : getDynaProperties() ) {
			if ( property.getName().equals( name ) ) {
				return property;
			}
		}

		return null;
	}


	public DynaProperty[] getDynaProperties() {
		if ( dynaProperties == null ) {
			DynaProperty[] properties = new DynaProperty[ template.size() ];
			fieldNames = new HashMap<String, String>();
			for ( int i = 0; i < properties.length; i++ ) {
				String name = J.uncapital( template.getName( i ) );
				fieldNames.put( name, template.getName( i ) );
				properties[ i ] = new DynaProperty( name, getJavaType( template.getType( i ) ) );
			}
			dynaProperties = properties;
		}
		return dynaProperties;
	}


	/**
	 * The name of the field behind the property, or null if there is none.
	 */
	public String getFieldName( String propertyName ) {
		getDynaProperties();
		return fieldNames.get( propertyName );
	}


	/**
	 * A template has no document to hold values, so no bean can be made from it alone.
	 */
	public DynaBean newInstance() throws IllegalAccessException, InstantiationException {
		throw new InstantiationException( "A document bean needs a document" );
	}


	/**
	 * The class values of the given type unbox to, as ValueUtils.toObject returns them.
	 */
	static Class<?> getJavaType( byte type ) {
		switch ( type ) {
			case Value.INTEGER: return Long.class;
			case Value.FLOAT: return Double.class;
			case Value.BOOLEAN: return Boolean.class;
			case Value.DATE: return PureDate.class;
			case Value.DATETIME: return Date.class;
			case Value.TIME: return Time.class;
			case Value.COLLECTION: return List.class;
			case Value.DOCUMENT_LINK: return DocumentLink.class;
			default: return String.class;
		}
	}

}
