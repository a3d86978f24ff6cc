package com.cyteto.v20.bean;

import com.cyteto.v20.bean.util.Retyper;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.WrapDynaBean;

/**
 * 
 * A {@link RetypingBean} wraps another {@link DynaBean}, allowing to retype the properties
 * of the underlying DynaBean. 
 * 
 */
public class RetypingBean implements DynaBean {

	
	private Retyper retyper;
	private DynaBean bean;
	private DynaClass dynaClass;

	
	/**
	 * Creates a new {@link RetypingBean} around an existing {@link DynaBean}. 
	 * @param bean the backing bean
	 * @param retyper the type mapping 
	 *
	 */
	public RetypingBean( Object bean, Retyper retyper ) {
		this.retyper = retyper;
		
		if ( bean instanceof DynaBean ) {
			this.bean = ( DynaBean ) bean;
		}
		else {
			this.bean = new WrapDynaBean( bean );
		}
		
		this.dynaClass = new RetypingDynaClass( this.bean.getDynaClass(), retyper );
	}

	
	/**
	 * Creates a {@link RetypingBean} off around an existing {@link DynaBean}, for which the
	 * dynamic class template has already been initialised. 
	 * @param bean the backing bean
	 * @param retyper the type mapping
	 * @param dynaClass the pre-initialised dynamic class template
	 *
	 */
	public RetypingBean( Object bean, Retyper retyper, RetypingDynaClass dynaClass ) {
		this.retyper = retyper;
		
		if ( bean instanceof DynaBean ) {
			this.bean = ( DynaBean ) bean;
		}
		else {
			this.bean = new WrapDynaBean( bean );
		}
		
		this.dynaClass = dynaClass;
	}

	
	public Object get( String name ) {
		// Properties without a registered converter pass through unchanged in both directions.
		return external( name, bean.get( name ) );
	}

	
	public Object get( String name, int index ) {
		// The whole property value is read and the converter extracts the element; without a
		// converter the backing bean is asked for the element directly.
		return external( name, bean.get( name ), index );
	}

	
	public Object get( String name, String key ) {
		// The whole property value is read and the converter extracts the entry by key; without a
		// converter the backing bean is asked for the entry directly.
		return external( name, bean.get( name ), key );
	}

	
	public DynaClass getDynaClass() {
		return dynaClass;
	}

	
	public void set( String name, Object value ) {
		bean.set( name, internal( name, value ) );
	}

	
	public void set( String name, int index, Object value ) {
		// The converter receives only the new element value and index, and its result replaces the
		// whole property; without a converter the element is set directly.
		if ( retyper.getConverter( name ) == null ) {
			bean.set( name, index, value );
		}
		else {
			bean.set( name, internal( name, value, index ) );
		}
	}

	
	public void set( String name, String key, Object value ) {
		// The converter receives only the new entry value and key, and its result replaces the
		// whole property; without a converter the entry is set directly.
		if ( retyper.getConverter( name ) == null ) {
			bean.set( name, key, value );
		}
		else {
			bean.set( name, internal( name, value, key ) );
		}
	}

	
	public void remove( String name, String key ) {
		// Removal and containment are not retyped and go straight to the backing bean.
		bean.remove( name, key );
	}

	
	public boolean contains( String name, String key ) {
		return bean.contains( name, key );
	}

	
	private Object external( String name, Object internalValue ) {
		
		TwoWayConverter converter = retyper.getConverter( name );
		if ( converter == null ) {
			return internalValue;
		}
		else {
			return converter.getExternalValue( internalValue );
		}
	}
	
	
	private Object external( String name, Object internalValue, int index ) {
		
		TwoWayConverter converter = retyper.getConverter( name );
		if ( converter == null ) {
			return bean.get( name, index );
		}
		else {
			return converter.getExternalValue( internalValue, index );
		}
	}
	
	
	private Object external( String name, Object internalValue, String key ) {
		
		TwoWayConverter converter = retyper.getConverter( name );
		if ( converter == null ) {
			return bean.get( name, key );
		}
		else {
			return converter.getExternalValue( internalValue, key );
		}
	}
	
	
	private Object internal( String name, Object externalValue ) {
		
		TwoWayConverter converter = retyper.getConverter( name );
		if ( converter == null ) {
			return externalValue;
		}
		else {
			return converter.getInternalValue( externalValue );
		}
	}
	
	
	private Object internal( String name, Object externalValue, int index ) {
		
		TwoWayConverter converter = retyper.getConverter( name );
		if ( converter == null ) {
			return externalValue;
		}
		else {
			return converter.getInternalValue( externalValue, index );
		}
	}
	
	
	private Object internal( String name, Object externalValue, String key ) {
		
		TwoWayConverter converter = retyper.getConverter( name );
		if ( converter == null ) {
			return externalValue;
		}
		else {
			return converter.getInternalValue( externalValue, key );
		}
	}
	
}
