/*
 * Finds areas by walking the application's build tree, whose root comes from the application's
 * main building and whose areas child holds one node per area name.
 */
package com.cyteto.v20.area;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.ApplicationBuilding;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.build.impl.MainBuilding;
import com.cyteto.v20.build.impl.RootBuildNode;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;

public class AreaUtils {



	public static Area getArea( Application application, String areaName ) {

		// The casts require the areas node to be an AbstractBuildNode and the named child to
		// implement Area; anything else throws ClassCastException.
		AbstractBuildNode areas = ( AbstractBuildNode ) getRoot( application )
				.getChild( StandardApplicationBuilder.AREAS_KEY.getName() );
		return ( Area ) areas.getChild( areaName );
	}



	public static RootBuildNode getRoot( Application application ) {
		ApplicationBuilding applicationBuilding = MainBuilding.getInstance( application );
		return applicationBuilding.getRoot();
	}
	
	

}
