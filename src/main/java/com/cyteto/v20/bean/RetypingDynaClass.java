/*
 * Presents another DynaClass under new property types: each property keeps its name, but when the
 * Retyper has a converter for that name, its type and content type become the converter's external
 * ones. The property list is built on the first request and cached. newInstance and wrap both
 * return RetypingBean objects that share this class's retyper and use this class as their
 * descriptor.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.J;
import com.cyteto.v20.bean.util.Retyper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

public class RetypingDynaClass implements DynaClass {

	private DynaClass dynaClass;
	private Retyper retyper;
	/**
	 * Cache of the external property descriptors; it stays null until the first getDynaProperties
	 * call and is then reused unchanged.
	 */
	private DynaProperty[] dynaProperties;

	public RetypingDynaClass( DynaClass dynaClass, Retyper retyper ) {
		this.dynaClass = dynaClass;
		this.retyper = retyper;
	}

	@Override
	public String getName() {
		return dynaClass.getName();
	}

	@Override
	public DynaProperty getDynaProperty( String name ) {
		if ( J.isNull( name ) ) {
			throw new IllegalArgumentException( "No property name given" );
		}
		// Linear search over the cached list, so the property named class is never found here and
		// yields null, just like an unknown name.
		for ( DynaProperty property: getDynaProperties() ) {
			if ( property.getName().equals( name ) ) {
				return property;
			}
		}
		return null;
	}

	@Override
	public DynaProperty[] getDynaProperties() {
		// Built only once, so later changes to the wrapped class's properties or to the retyper's
		// converters are not reflected.
		if ( dynaProperties == null ) {
			List<DynaProperty> properties = new ArrayList<>();
			for ( DynaProperty property: dynaClass.getDynaProperties() ) {
				String propertyName = property.getName();
				// The property named class is left out, so it never appears in the external view.
				if ( !propertyName.equals( "class" ) ) {
					Class<?> type = property.getType();
					Class<?> contentType = property.getContentType();
					TwoWayConverter converter
					= retyper.getConverter( propertyName );
					// Without a converter the wrapped property's own type and content type are
					// kept; with one, both are taken from the converter.
					if ( converter != null ) {
						type = converter.getExternalType();
						contentType = converter.getExternalContentType();
					}
					DynaProperty externalPropery = new DynaProperty(
							propertyName, type, contentType );
					properties.add( externalPropery );
				}
			}
			dynaProperties = properties.toArray( new DynaProperty[properties.size()] );
		}
		return dynaProperties;
	}

	@Override
	public DynaBean newInstance()
		throws
			IllegalAccessException,
			InstantiationException {
		// Creation is delegated to the wrapped class, and the result is wrapped so that its values
		// pass through the retyper.
		DynaBean bean = dynaClass.newInstance();
		return new RetypingBean( bean, retyper, this );
	}

	/**
	 * Wraps any object as given; nothing checks that it matches the wrapped class.
	 */
	public RetypingBean wrap( Object bean ) {
		return new RetypingBean( bean, retyper, this );
	}

}
