package com.cyteto.v20.bean;

import com.cyteto.v20.document.Document;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

/**
 * Helpers for beans.
 */
public class Beans {


	/**
	 * True, if the bean's dynamic class declares the property.
	 */
	public static boolean has( DynaBean bean, String name ) {
		return bean.getDynaClass().getDynaProperty( name ) != null;
	}


	public static void document2bean( Document document, Object bean, BeanAccessControl accessControl ) {
		document2bean( document, bean, accessControl, null );
	}


	/**
	 * Copies the document's fields into the bean's writable properties. A field maps to the
	 * property named in the mapping exceptions, else to its name with a lower case first letter.
	 * Empty fields leave the bean's value untouched.
	 */
	public static void document2bean( Document document, Object bean, BeanAccessControl accessControl,
			MappingExceptions mappingExceptions ) {
		DocumentBean documentBean = new DocumentBean( document, accessControl );
		NullAwareBeanUtilsBean utils = new NullAwareBeanUtilsBean( false );
		DocumentTemplateDynaClass dynaClass = documentBean.getDynaClass();
		for ( DynaProperty property : dynaClass.getDynaProperties() ) {
			String field = dynaClass.getFieldName( property.getName() );
			String name = mappingExceptions == null ? null : mappingExceptions.getPropertyName( field );
			if ( name == null ) {
				name = property.getName();
			}
			if ( utils.getPropertyUtils().isWriteable( bean, name ) ) {
				try {
					utils.copyProperty( bean, name, documentBean.get( property.getName() ) );
				} catch ( IllegalAccessException | InvocationTargetException ex ) {
					throw new RuntimeException( ex );
				}
			}
		}
	}

}
