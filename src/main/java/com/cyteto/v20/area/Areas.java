/*
 * Keeps an application's areas by name, as an application component, with a lazily built reverse
 * index from document type to area name. Adding an area drops the index, so the next lookup
 * rebuilds it from every registered area.
 */
package com.cyteto.v20.area;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Areas implements ApplicationComponent {

	public static Areas getInstance( Application application ) {
		return application.getComponentOfType( Areas.class );
	}

	
	private Map< String, Area > areas = new HashMap< String, Area >();
	/**
	 * Null means the index is out of date; getAreaNamesForDocumentTypes rebuilds it.
	 */
	private Map< String, String > areaNamesForDocumentTypes;
	

	/**
	 * Returns the live key set of the map, so it reflects later additions.
	 */
	public Collection< String > getNames() {
		return areas.keySet();
	}


	public Collection< Area > getAreas() {
		return areas.values();
	}
	

	/**
	 * An area with an existing name replaces the earlier one.
	 */
	public void add( Area area ) {
		areas.put( area.getName(), area );
		areaNamesForDocumentTypes = null;
	}


	public Area getArea( String areaName ) {
		return areas.get( areaName );
	}


	public String getAreaForDocumentType( String documentType ) {
		return getAreaNamesForDocumentTypes().get( documentType );
	}
	
	
	private Map< String, String > getAreaNamesForDocumentTypes() {
		if ( areaNamesForDocumentTypes == null ) {
			areaNamesForDocumentTypes = new HashMap< String, String >();
			// If two areas list the same document type, the one visited last wins, and HashMap
			// iteration order is unspecified.
			for ( Area area : areas.values() ) {
				for ( String documentType : area.getDocumentTypes() ) {
					areaNamesForDocumentTypes.put( documentType, area.getName() );
				}
			}
		}
		return areaNamesForDocumentTypes;
	}
	
}
