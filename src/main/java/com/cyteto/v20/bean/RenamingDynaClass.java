package com.cyteto.v20.bean;

import com.cyteto.v20.J;
import com.cyteto.v20.bean.util.Renamer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * 
 * Dynamic class of a {@link DynaBean}. This template provides a virtual bean field mapping, so that
 * bean fields ae exposed using the external names, whereas they are internally accessed by their
 * internal names. This is achieved by {@link Renamer} that defines the mapping. This renaming dynamic class
 * is backed by a real dynamic class for the internal fields. 
 * 
 */
public class RenamingDynaClass implements DynaClass {

	private DynaClass dynaClass;
	private Renamer renamer;
	private DynaProperty[] dynaProperties;
	
	
	/**
	 * Creates a new dynamic class based on the given {@link Renamer} by observing
	 * the given dynamic class, which uses the internal field names.
	 * @param dynaClass the internal dynamic class
	 * @param renamer the name mapping to use
	 */
	public RenamingDynaClass( DynaClass dynaClass, Renamer renamer ) {
		this.dynaClass = dynaClass;
		this.renamer = renamer;
	}


	public String getName() {
		return dynaClass.getName();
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
			List<DynaProperty> properties = new ArrayList<>();
			for ( DynaProperty property : dynaClass.getDynaProperties() ) {
				
				String internalName = property.getName();
				// Each internal property is exposed under the name the renamer returns for it.
				String name = renamer.i2e( internalName );
				
				// Type and content type are kept, so only names differ from the backing class.
				DynaProperty renamedProperty = new DynaProperty( name, property.getType(), property.getContentType() );
				
				properties.add( renamedProperty );
			}
			// The renamed list is computed once and cached for this template.
			dynaProperties = properties.toArray(
					new DynaProperty[ properties.size() ]
			);
		}
		return dynaProperties;
	}

	
	public DynaBean newInstance() throws IllegalAccessException, InstantiationException {
		DynaBean bean = dynaClass.newInstance();
		// New instances share this template instead of rebuilding the renamed properties.
		return new RenamingBean( bean, renamer, this );
	}
	
	
	public RenamingBean wrap( Object bean ) {
		return new RenamingBean( bean, renamer, this );
	}
	
	
}
