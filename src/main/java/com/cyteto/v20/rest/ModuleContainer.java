/*
 * Holds the registered modules and finds a module by name or an entity by its Java class.
 */
package com.cyteto.v20.rest;

import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModuleContainer {

	
	private List<Module> modules = new ArrayList<Module>();
	
	
	public Collection<Module> getModules() {
		return modules;
	}
	
	
	public Module getModule( String moduleName, boolean ignoreCase ) {
		
		for( Module module : modules )
			if( StringUtils.equal( moduleName, module.getName(), true, true, ignoreCase ) )
				return module;
		return null;
	}
	
	
	/**
	 * Compares classes by identity, so a subclass of an entity class finds nothing. The first
	 * match in module order wins.
	 */
	public Entity findEntity( Class<?> type ) {
		for( Module module : modules )
			for( Entity entity : module.getEntities() )
				if( entity.getEntityClass() == type )
					return entity;
		return null;
	}
	
	
	public void addModule( Module module ) {
		modules.add( module );
	}
	
	
	
	
}
