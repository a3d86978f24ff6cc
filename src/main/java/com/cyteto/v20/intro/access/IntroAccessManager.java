package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AclMigrationPlugin;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin;
import com.cyteto.v20.infomarket.component.InfoMarketIntroPlugin;
import com.cyteto.v20.intro.consolidate.ConsolidateViewIntroPlugin;
import com.cyteto.v20.intro.my.PortletFactory;
import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Access checks for intro content, based on an access control list.
 */
public class IntroAccessManager implements ApplicationComponent, AclMigrationPlugin {


	/**
	 * The prefix for intro plugin keys.
	 */
	public final static String INTRO_PLUGIN_PREFIX = "Intro_Plugin_";


	/**
	 * The prefix for intro type keys.
	 */
	public final static String INTRO_TYPE_PREFIX = "Intro_Type_";


	private AccessControlList accessControlList;
	/**
	 * Maps a plugin's simple class name to the name its ACL key uses. Each entry maps a name to
	 * itself, so the lookup changes nothing for now.
	 */
	private static final Map<String,String> legacyNames = new HashMap<String,String>();


	static {
		legacyNames.put( QueryManagerIntroPlugin.class.getSimpleName(), "QueryManagerIntroPlugin" );
		legacyNames.put( ConsolidateViewIntroPlugin.class.getSimpleName(), "ConsolidateViewIntroPlugin" );
		legacyNames.put( InfoMarketIntroPlugin.class.getSimpleName(), "InfoMarketIntroPlugin" );
	}


	public IntroAccessManager ( AccessControlList accessControlList, ActionManager actionManager ) {
		this.accessControlList = accessControlList;
	}


	/**
	 * Gets the access on plugin level. That is, a plugin might be
	 * excluded entirely.
	 * @param pluginClass A PortletFactory class.
	 */
	public boolean getPluginAllowed ( Class<? extends PortletFactory> pluginClass ) {
		// Keeps only the text after the last dot, e.g. "a.b.FooPlugin" becomes "FooPlugin". A name
		// with no dot stays whole, because lastIndexOf gives -1.
		String pluginName = pluginClass.getName();
		pluginName = pluginName.substring( pluginName.lastIndexOf( '.' ) + 1 );

		if ( legacyNames.containsKey( pluginName ) ) {
			pluginName = legacyNames.get( pluginName );
		}

		// access level 2 or higher grants access
		return accessControlList.get( 
				new IntroPluginKey( pluginName ), 
				true ).getAccess() >= Access.READ;
	}


	/**
	 * Gets the access to an intro type. An intro type allows to show either
	 * classical or modules view.
	 * @param type 0 for the classic view, 1 for the modules view. Other
	 * types are always allowed.
	 */
	public boolean getTypeAllowed ( int type ) {
		// Only 0 and 1 map to ACL names; any other type returns true without checking the list.
		String aclName = null;
		switch ( type ) {
		case 0:
			aclName = "CLASSIC";
			break;
		case 1:
			aclName = "MODULES";
			break;
		default:
			return true;
		}

		// The second argument, true, is passed on every lookup in this class. Access level 2 or
		// higher grants access.
		return accessControlList.get( 
				new IntroTypeKey( aclName ), 
				true ).getAccess() >= Access.READ;
	}


	/**
	 * Gets the access to a general intro action.
	 * @param action The action name.
	 */
	public boolean getActionAllowed ( String action ){
		return accessControlList.get( 
				new IntroActionKey( action ), 
				true ).getAccess() >= Access.READ;

	}

	/**
	 * Moves an old action entry named with an Intro_Type_ or Intro_Plugin_ prefix onto the
	 * matching key. The type is checked first. Returns false, and migrates nothing, for any other
	 * name.
	 */
	@Override
	public boolean migrate(String actionName, Application application)
			throws DatastoreException, AccessException,
			ApplicationException {
		boolean done = false;

		if ( actionName.startsWith( INTRO_TYPE_PREFIX ) ){
			// The text after the prefix becomes the key name, e.g. "Intro_Type_CLASSIC" becomes
			// "CLASSIC", which getTypeAllowed looks up.
			String type = StringUtils.after ( actionName, INTRO_TYPE_PREFIX );

			accessControlList.migrate ( actionName, new IntroTypeKey( type ), application );
			done = true;
		}
		else if ( actionName.startsWith( INTRO_PLUGIN_PREFIX ) ){
			String plugin = StringUtils.after ( actionName, INTRO_PLUGIN_PREFIX );
			accessControlList.migrate ( actionName, new IntroPluginKey( plugin ), application );
			done = true;
		}

		return done;
	}


	/**
	 * Returns the IntroAccessManager component registered with the application.
	 */
	public static IntroAccessManager getInstance ( Application application ) {
		return application.getComponentOfType ( IntroAccessManager.class );
	}


}
