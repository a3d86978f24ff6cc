package com.cyteto.v20.bean;

import com.cyteto.v20.bean.util.Renamer;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.WrapDynaBean;

/**
 * 
 * A {@link RenamingBean} wraps another {@link DynaBean}, allowing to rename the properties
 * of the underlying DynaBean. 
 * 
 */
public class RenamingBean implements DynaBean {

	
	private Renamer renamer;
	private DynaBean bean;
	private DynaClass dynaClass;

	
	/**
	 * Creates a new {@link RenamingBean} around an existing {@link DynaBean}. 
	 * @param bean the backing bean
	 * @param renamer the name mapping 
	 *
	 */
	public RenamingBean( Object bean, Renamer renamer ) {
		this.renamer = renamer;
		
		if ( bean instanceof DynaBean ) {
			this.bean = ( DynaBean ) bean;
		}
		else {
			this.bean = new WrapDynaBean( bean );
		}
		
		// The template is built around the wrapped bean's class, so its properties carry external
		// names.
		this.dynaClass = new RenamingDynaClass( this.bean.getDynaClass(), renamer );
	}

	
	/**
	 * Creates a {@link RenamingBean} off around an existing {@link DynaBean}, for which the
	 * dynamic class template has already been initialised. 
	 * @param bean the backing bean
	 * @param renamer the name mapping
	 * @param dynaClass the pre-initialised dynamic class template
	 *
	 */
	public RenamingBean( Object bean, Renamer renamer, RenamingDynaClass dynaClass ) {
		this.renamer = renamer;
		
		if ( bean instanceof DynaBean ) {
			this.bean = ( DynaBean ) bean;
		}
		else {
			this.bean = new WrapDynaBean( bean );
		}
		
		// The given template is used as is and is not checked against the bean.
		this.dynaClass = dynaClass;
	}

	
	public boolean contains( String name, String key ) {
		String internalName = rename( name );
		return bean.contains( internalName, key );
	}

	
	public Object get( String name ) {
		String internalName = rename( name );
		return bean.get( internalName );
	}

	
	public Object get( String name, int index ) {
		String internalName = rename( name );
		return bean.get( internalName, index );
	}

	
	public Object get( String name, String key ) {
		String internalName = rename( name );
		return bean.get( internalName, key );
	}

	
	public DynaClass getDynaClass() {
		return dynaClass;
	}

	
	public void remove( String name, String key ) {
		String internalName = rename( name );
		bean.remove( internalName, key);
	}

	
	public void set( String name, Object value ) {
		String internalName = rename( name );
		bean.set( internalName, value );
	}

	
	public void set( String name, int index, Object value ) {
		String internalName = rename( name );
		bean.set( internalName, index, value );
	}

	
	public void set( String name, String key, Object value ) {
		String internalName = rename( name );
		bean.set( internalName, key, value );
	}

	
	private String rename( String name ) {
		
		// Every access goes through this, so a name the renamer does not map fails instead of
		// reaching the bean.
		String internalName = renamer.e2i( name );
		if ( internalName == null ) {
			throw new RuntimeException( "Invalid field name " + name );
		}
		
		return internalName;
	}
	
}
