/*
 * Builds the top-level menu bar from the application's build tree. The children of the main menu
 * node are collected, in order, into a new drop menu model. In gui4 mode the areas menu is left
 * out. The model is then passed to MenuBar with default entry icon "new", no-JS mode 1, and the
 * application's visual config and access control list.
 */
package com.cyteto.v20.gui.menubar;

import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.ApplicationBuilding;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.dropmenu.impl.SimpleDropMenuModel;

public class MainMenu
	extends MenuBar
	implements ApplicationComponent
{
	
	public MainMenu( ServletApplication application )
	{
		super(
			application,
			getMenus( application ), 
			"new", 
			1,
			VisualConfig.getInstance( application ),
 			application.getAcl() );
	}

	/**
	 * This method is static because it runs while the super(...) arguments are evaluated, before
	 * the instance exists.
	 */
	private static Browseable getMenus( WebBasedApplication application ) {

		boolean pullDown = 
			application
			.getVisualConfig()
			.getStandardMenusDropDown();
		
		SimpleDropMenuModel result = 
			new SimpleDropMenuModel( 
				null, 
				null, 
				null, 
				"new", 
				StaticAccessKey.ALL_RIGHTS_KEY, 
				pullDown, 
				1, 
				null );

		ApplicationBuilding applicationBuilding =
			application.getComponentOfType( ApplicationBuilding.class );
		BuildNode mainMenuNode = 
			applicationBuilding.getNode( StandardApplicationBuilder.MAIN_MENU_KEY );
		// Children are added in the build tree's order, which sets their left-to-right order in
		// the bar.
		for( Browseable menuNode : mainMenuNode.getChildren() ) {
			if(   application.gui4() 
			   && ((BuildNode)menuNode).getKey().equals( StandardApplicationBuilder.AREAS_MENU_KEY ) ) 
			{
				// In gui4 the areas menu is not added on level 1
				continue;
			}
			result.addChild( menuNode );
		}
			
		return result;
	}

}
