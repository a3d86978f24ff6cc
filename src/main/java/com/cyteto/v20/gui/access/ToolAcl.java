/*
 * Names of the built-in tool actions, with one ToolEntryKey per name, so each key sits under the
 * TOOL branch.
 */
package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.AccessControlKey;

public interface ToolAcl {

	// Built in actions
	
	public static final String ACTION_CHANGE_PASSWORD 	= "ChangePassword";
	public static final String ACTION_MAIL 				= "Mail";
	public static final String ACTION_SMS 				= "SMS";
	public static final String ACTION_FLYER 			= "Flyer";
	/**
	 * This name and the two after it have keys but are not in ToolAccessManager's migration set.
	 */
	public static final String ACTION_BALLOT_MANAGER 	= "BallotManager";
	public static final String ACTION_WORKFLOWS_ONLY 	= "WorkflowsOnly";
	public static final String ACTION_BALLOTS_ONLY	 	= "BallotsOnly";
	public static final String ACTION_ATTIC		 		= "Attic";
	public static final String ACTION_LOGOUT            = "Logout";	
	
	
	/**
	 * Created when the interface is initialized. Each key strips a leading tool prefix through
	 * ToolEntryKey.
	 */
	public static final AccessControlKey CHANGE_PASSWORD = new ToolEntryKey(ACTION_CHANGE_PASSWORD);
	public static final AccessControlKey MAIL 			= new ToolEntryKey(ACTION_MAIL);
	public static final AccessControlKey SMS 			= new ToolEntryKey(ACTION_SMS);
	public static final AccessControlKey FLYER 			= new ToolEntryKey(ACTION_FLYER);
	public static final AccessControlKey BALLOT_MANAGER = new ToolEntryKey(ACTION_BALLOT_MANAGER);
	public static final AccessControlKey WORKFLOWS_ONLY = new ToolEntryKey(ACTION_WORKFLOWS_ONLY);
	public static final AccessControlKey BALLOTS_ONLY 	= new ToolEntryKey(ACTION_BALLOTS_ONLY);
	public static final AccessControlKey ATTIC 			= new ToolEntryKey(ACTION_ATTIC);
	public static final AccessControlKey LOGOUT 		= new ToolEntryKey(ACTION_LOGOUT); 
	
}
