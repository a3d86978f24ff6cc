/*
 * Reads access levels and keys for menu actions from the access-control list through MenuEntryKey.
 * As a migration plugin, it decides which action names move into the menu branch. Names in the
 * fixed set always migrate. Other names migrate only if they differ from their key's dotted path
 * and their registered action has a caption in the "Menu" category.
 */
package com.cyteto.v20.gui.access;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AclMigrationPlugin;
import com.cyteto.v20.access.acl.util.AclUtils;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

public class MenuAccessManager implements
		AclMigrationPlugin, ApplicationComponent {

	private AccessControlList accessControlList;
	private ActionManager actionManager;
	
	/**
	 * Action names that are migrated unconditionally, before any caption check.
	 */
	private static final Set<String> migrations = new HashSet<String>();
	
	static {

		migrations.add("ActiveSessions");
		migrations.add("AllEventsLogs");
		migrations.add("Aventis Schablone");
		migrations.add("Appointments");
		migrations.add("BallotManager");
		migrations.add("CloseAllWindows");
		migrations.add("Easy");
		migrations.add("Exchange");
		migrations.add("Faktura");
		migrations.add("Find");
		migrations.add("InfoMarket");
		migrations.add("LatestLogs");
		migrations.add("MailerMenuPlugin");
		migrations.add("MiniCalendar");
		migrations.add("Mitarbeiter");
		migrations.add("Mitarbeiter Anwesenheiten");
		migrations.add("NavigatorMenu");
		migrations.add("NAVIGATE_CURRENT_DOCUMENT");
		migrations.add("Normierte Zeiten");
		migrations.add("Projects");
		migrations.add("QueryManagerMenu");
		migrations.add("Search");
		migrations.add("ShowCategories");
		migrations.add("StartInfoMarket");
		migrations.add("Synchronizer");
		migrations.add("Teamwork");
		migrations.add("TopModules");
		migrations.add("Trafficgenerator");
		migrations.add("Travel Expenses");
		migrations.add("Workflow");
		migrations.add("WorkflowAdmin");
		migrations.add("WorkflowEventLog");
	}
	
	
	public MenuAccessManager( AccessControlList accessControlList, ActionManager actionManager ) {
		this.accessControlList = accessControlList;
		this.actionManager = actionManager;
	}
	
	
	public byte getAccess( String actionName ) {
		// Both lookups build a MenuEntryKey, so a name with or without the menu prefix resolves to
		// the same entry.
		return accessControlList.get( new MenuEntryKey(actionName), true ).getAccess();	
	}


	public AccessControlKey getAccessKey( String actionName ) {
		return accessControlList.get( new MenuEntryKey(actionName), true ).getKey();	
	}

	
	@Override
	public boolean migrate( String actionName, Application application ) throws DatastoreException, AccessException, ApplicationException {

		if( migrations.contains( actionName ) ) {
			accessControlList.migrate( actionName, new MenuEntryKey(actionName), application );
			return true;
		}
		
		// non path-like actions are always assumed to be menu items ...
		if( ! actionName.equals( CollectionUtils.toString(AclUtils.getPath(new MenuEntryKey(actionName)), ".") ) ) {
			// ... unless they are plain tools
			Action action = actionManager.get( actionName );
			// An unknown action is reported as not handled.
			if( null==action ) return false;
			LocalizeableObject caption = action.getCaption();
			String captionCategory = null;
			// A caption that is not a LocalizedString leaves the category null, which does not
			// match "Menu".
			if( caption instanceof LocalizedString ) {
				captionCategory = ((LocalizedString)caption).getCaptionCategory();
			}
			if( J.equal( captionCategory, "Menu" ) ) {
				accessControlList.migrate( actionName, new MenuEntryKey(actionName), application );
				return true;
			}			
		}

		// Reached by names equal to their key path and by actions whose caption category is not
		// "Menu".
		return false;
	}

}
