/*
 * Turns each child of a Browseable menu tree into a DropMenuTag. The constructor calls createTags
 * once. Each child is wrapped in a BrowseableDropMenuModel together with the access control list,
 * and, when an application is present, paired with a controller and a tag. A child that is itself
 * a drop menu model supplies its own no-JS mode, selected action and group icons. Clipboard and
 * windows nodes get wider menus. getMenus returns the tags built this way, while getMenu looks
 * names up in the raw tree.
 */
package com.cyteto.v20.gui.menubar;

import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.build.impl.ClipboardMenuNode;
import com.cyteto.v20.build.impl.WindowsMenuNode;
import com.cyteto.v20.common.Constants;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.dropmenu.DropMenuController;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.gui.dropmenu.DropMenuTag;
import com.cyteto.v20.gui.dropmenu.impl.BrowseableDropMenuModel;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;
import com.cyteto.v20.gui.dropmenu.impl.SimpleDropMenuModel;
import com.cyteto.v20.gui.dropmenu.impl.StandardDropMenuController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Menu bar.
 * 
 */
public class MenuBar 
	extends InteractiveGuiEntity 
{

	private Browseable menus;
	/**
	 * Filled only by createTags during construction.
	 */
	private List<DropMenuTag> tags = new ArrayList<DropMenuTag>();
	private VisualConfig visualConfig;
	private AccessControlList acl;

	private String keyword;	
	
	/**
	 * @param application
	 * @param menus
	 * @param defaultEntryIcon
	 * @param noJsMode
	 * @param visualConfig
	 * @param acl
	 */
	public MenuBar( 
		WebBasedApplication application, 
		Browseable menus,
		String defaultEntryIcon,
		int noJsMode, 
		VisualConfig visualConfig,
		AccessControlList acl )
	{
		super( application, "menubar", ServletApplication.LATE_PERFORMER );
		this.menus = menus;
		this.visualConfig = visualConfig;
		this.acl = acl;
		// menus, visualConfig and acl must be assigned before this call, because createTags reads
		// all three.
		createTags( defaultEntryIcon, noJsMode );
	}

	private void createTags( String defaultEntryIcon, int noJsMode ) {
		
		boolean pullDown = visualConfig.getStandardMenusDropDown();
		
		for( Browseable menuNode : menus.getChildren() ) {
			
			// Starts from the constructor's mode on each pass, so one node's override never
			// carries over to the next.
			int currentNoJsMode = noJsMode;
			SelectedAction selectedAction = null; 
			
			if( menuNode instanceof DropMenuModel ) {
				currentNoJsMode = ((DropMenuModel)menuNode).getNoJsMode();
				selectedAction = (DropMenuModel)menuNode;
			}

			// Checked after the DropMenuModel branch, so a node that implements SelectedAction is
			// used as the selected action.
			if( menuNode instanceof SelectedAction ) {
				selectedAction = (SelectedAction)menuNode;
			}
			
			// Set menu model:
			DropMenuModel model =
					new BrowseableDropMenuModel( 
						acl, 
						menuNode, 
						defaultEntryIcon, 
						pullDown, 
						currentNoJsMode,
						selectedAction );
			
			// Copies the node's group icons onto the wrapper model, because the wrapper starts
			// without them.
			if( menuNode instanceof DropMenuModel ) {
				Map<String, String> groupIcons = ((DropMenuModel)menuNode).getGroupIcons();
				if( groupIcons != null ) {
					for( Map.Entry<String, String> icon : groupIcons.entrySet() ) {
						model.setGroupIcon( icon.getKey(), icon.getValue() );
					}
				}
			}
			
			// Without an application no tags are created, so getMenus returns an empty list.
			if( application != null ) {
				
				// Set controller and tag
				DropMenuController controller = 
					new StandardDropMenuController( application, model );
				
				DropMenuTag tag = new DropMenuTag(
					application,
					model,
					controller,
					Constants.SessionContext.SESSION );
				
				if(   menuNode instanceof ClipboardMenuNode 
					|| menuNode instanceof WindowsMenuNode ) 
				{
					tag.setMenuWidth( "400px" );
				}
				if( menuNode instanceof WindowsMenuNode ) {
					// Forces mode 2 for windows menus, overriding any mode chosen above.
					model.setNoJsMode( 2 );
				}
				
				// Runs after the 400px default, so a width set on the node wins over it.
				if( menuNode instanceof SimpleDropMenuModel ) {
					String menuWidth = ((SimpleDropMenuModel)menuNode).getMenuWidth();
					if( menuWidth != null ) {
						tag.setMenuWidth( menuWidth );
					}
				}
				
				tags.add( tag );
				
			}
			
		}

	}

	/**
	 * @return Returns the menu tags.
	 */
	public List<DropMenuTag> getMenus() {
		// Returns the internal list itself rather than a copy.
		return tags;
	}
	
	/**
	 * @param name
	 * @return the menu with the given name
	 */
	public Browseable getMenu( String name ) {
		// Looks the name up in the raw menu tree, not among the built tags.
		return menus.getChild( name );
	}


	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public Browseable getBrowseable()
	{
		return menus;
	}
	
}
