/*
 * Starts the server and walks the CalDAV resource tree of the Milton factory singleton. Client 0's
 * users folder must be a UsersFolder, its child named by su's formatted Id a Principal, and the
 * path of that user's calendar cal1 must resolve to a resource.
 */
package com.cyteto.v20.collab.caldav;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradmcevoy.http.Resource;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.collab.caldav.milton.Factory;
import com.cyteto.v20.collab.caldav.milton.Principal;
import com.cyteto.v20.collab.caldav.milton.UsersFolder;
import com.cyteto.v20.util.NumberUtils;

import org.junit.Test;

/**
 * The CalDAV tree on the single-client application: its one client "0" lists the users as principals.
 */
public class CaldavTreeTest {

	@Test
	public void singleClientListsUsers() throws Exception {
		RunningServer.start();
		Resource users = Factory.getInstance().getResource( "localhost", "/projectile/cal/0/users/" );
		assertTrue( users instanceof UsersFolder );
		// Children are named by the user Id formatted with NumberUtils.formatInt, the same form
		// used in the calendar path below.
		String su = NumberUtils.formatInt( AccessManager.getInstance().findUserByLogin( "su", "0", true ).getId() );
		Resource principal = ( (UsersFolder)users ).child( su );
		assertTrue( principal instanceof Principal );
		assertNotNull( Factory.getInstance().getResource( "localhost", "/projectile/cal/0/users/" + su + "/calendars/cal1" ) );
	}

}
