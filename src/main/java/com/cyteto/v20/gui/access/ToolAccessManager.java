/*
 * Reads access for tool actions through ToolEntryKey and migrates a fixed set of built-in tool
 * names into the tool branch. The name "Calendar" is handled by deleting its action instead. The
 * access list and action manager come from AbstractMigrationPlugin.
 */
package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AbstractMigrationPlugin;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.HashSet;
import java.util.Set;

public class ToolAccessManager extends AbstractMigrationPlugin 
		implements ToolAcl, ApplicationComponent {

	/**
	 * "Appointments" is also in MenuAccessManager's set, so which branch it lands in depends on
	 * which plugin handles it.
	 */
	private static final Set<String> migrations = new HashSet<String>();
	
	static {
		
		migrations.add(ACTION_CHANGE_PASSWORD);
		migrations.add(ACTION_MAIL);	
		migrations.add(ACTION_SMS);
		migrations.add(ACTION_FLYER);
		migrations.add(ACTION_ATTIC);
		migrations.add(ACTION_LOGOUT);
		migrations.add("Appointments");
	}

	
	public ToolAccessManager( AccessControlList accessControlList, ActionManager actionManager ) {
		super( accessControlList, actionManager );
	}
	
	
	public byte getAccess( String actionName) {
		return accessControlList.get( new ToolEntryKey(actionName), true ).getAccess();	
	}


	public AccessControlKey getAccessKey( String actionName ) {
		return accessControlList.get( new ToolEntryKey(actionName), true ).getKey();	
	}
	
	
	@Override
	public boolean migrate( String actionName, Application application ) throws DatastoreException, AccessException, ApplicationException {
		
		// Checked before the set. The action is deleted, and true reports the name as handled.
		if( actionName.equals("Calendar") ) {
			actionManager.delete(actionName);	// we just remove the action
			return true;
		}
		
		if( migrations.contains( actionName ) ) {
			accessControlList.migrate( actionName, new ToolEntryKey(actionName), application );
			return true;
		}
		
		// Names outside the set are left for other plugins.
		return false;
	}
}
