/*
 * Starts a server and, as the superuser of client 0, creates throwaway users and groups whose
 * names carry a time-based tag. It then checks what UserApplication instances opened for those
 * users may read, delete or create. Besides document rights, it covers a role's creatable types,
 * set through the access manager or through a saved Group document. It also covers a deep user
 * listing over two groups that contain each other. Each test removes what it created in a finally
 * block.
 */
package com.cyteto.v20.access.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.Group;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Collections;

import org.junit.Test;

/**
 * User documents carry the access rights of their template (config/templates/rights/User_.xml):
 * the creator has all rights, others none. A user without rights on them does not read the users
 * that su created; su does. The shipped config/ClientManagerConfig_Default.xml carries access
 * rights too (su all, others read): a user without rights reads it but may neither write it
 * (the document toolbar saves from access 3 on) nor delete it; su saves it.
 */
public class UserRightsJobTest {

	@Test
	public void restrictedUserIsRefusedTheUsersOfOthers() throws Exception {
		Server server = RunningServer.start();
		UserApplication su = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		String tag = "rights" + System.currentTimeMillis();
		Document restricted = createUser( su, tag + "a" );
		Document other = createUser( su, tag + "b" );
		try {
			UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", restricted.intValue( "Id" ) ) );
			// The restricted user finds no document for the other login, while su finds exactly
			// one; su's own access to that document is 5.
			assertEquals( 0, application.perform( byLogin( tag + "b" ), "Rights" ).getDocumentCount() );
			assertEquals( 1, su.perform( byLogin( tag + "b" ), "Rights" ).getDocumentCount() );
			assertEquals( 5, other.getAccess() );
		} finally {
			server.getAccessManager().deleteUser( "0", tag + "a" );
			server.getAccessManager().deleteUser( "0", tag + "b" );
		}
	}


	@Test
	public void restrictedUserIsRefusedTheConfigOfSu() throws Exception {
		Server server = RunningServer.start();
		UserApplication su = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		String tag = "rights" + System.currentTimeMillis();
		Document restricted = createUser( su, tag + "c" );
		DocumentLink link = new DocumentLink( "Config", "ClientManagerConfig", new Value( "Default" ) );
		try {
			UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", restricted.intValue( "Id" ) ) );
			Document config = application.getDocument( link );
			assertEquals( 2, config.getAccess() );
			try {
				// With access 2 the delete must throw AccessException; fail runs only if the
				// delete goes through.
				config.delete( null );
				fail( "a user without rights deleted " + config );
			} catch( AccessException expected ) {
			}
			Document suConfig = su.getDocument( link );
			assertEquals( 5, suConfig.getAccess() );
			// su opens its own copy, with access 5, so changing a value and saving returns true.
			suConfig.setValue( "MultiClientQueries", new Value( false ) );
			assertTrue( suConfig.save( true ) );
		} finally {
			server.getAccessManager().deleteUser( "0", tag + "c" );
		}
	}


	@Test
	public void roleLetsItsUsersCreateTheTypesItNames() throws Exception {
		Server server = RunningServer.start();
		AccessManager accessManager = server.getAccessManager();
		UserApplication su = new UserApplication( accessManager.getUserById( "0", User.SUPERUSER ) );
		String tag = "rights" + System.currentTimeMillis();
		createUser( su, tag + "d" );
		accessManager.createGroup( "0", tag + "r" );
		try {
			Group role = accessManager.getGroupByName( "0", tag + "r" );
			// The role names Config.Daemon as its only creatable type and is stored with update
			// before the user joins it. So isCreatable is true for Config.Daemon and false for
			// Config.Module.
			role.setCreatableDocuments( Collections.singleton( "Config.Daemon" ) );
			accessManager.update( role );
			accessManager.addUserToGroup( "0", tag + "d", tag + "r" );
			User user = accessManager.getUserByName( "0", tag + "d" );
			assertTrue( AccessUtils.isCreatable( user, "Config", "Daemon" ) );
			assertFalse( AccessUtils.isCreatable( user, "Config", "Module" ) );
		} finally {
			accessManager.deleteGroup( "0", tag + "r" );
			accessManager.deleteUser( "0", tag + "d" );
		}
	}


	@Test
	public void savedGroupDocumentReachesTheAccessRules() throws Exception {
		Server server = RunningServer.start();
		AccessManager accessManager = server.getAccessManager();
		UserApplication su = new UserApplication( accessManager.getUserById( "0", User.SUPERUSER ) );
		String tag = "rights" + System.currentTimeMillis();
		Document user = createUser( su, tag + "e" );
		Document group = su.create( "Rights", "Group" );
		group.setValue( "Name", tag + "g" );
		ValueList types = new ValueList(), users = new ValueList();
		types.add( "Config.Daemon" );
		// Users holds a link to the member's Rights.User document by its Id, and
		// CreatableDocuments names each type as a datastore.type string.
		users.add( new DocumentLink( "Rights", "User", new Value( user.intValue( "Id" ) ) ) );
		group.setValue( "CreatableDocuments", types );
		group.setValue( "Users", users );
		try {
			// Saving the document alone must carry both lists into the access rules; no access
			// manager call follows before the check.
			assertTrue( group.save( true ) );
			assertTrue( AccessUtils.isCreatable( accessManager.getUserByName( "0", tag + "e" ), "Config", "Daemon" ) );
		} finally {
			accessManager.deleteGroup( "0", tag + "g" );
			accessManager.deleteUser( "0", tag + "e" );
		}
	}


	@Test
	public void deepUserListingEndsAtAGroupCycle() throws Exception {
		Server server = RunningServer.start();
		AccessManager accessManager = server.getAccessManager();
		UserApplication su = new UserApplication( accessManager.getUserById( "0", User.SUPERUSER ) );
		String tag = "rights" + System.currentTimeMillis();
		createUser( su, tag + "f" );
		accessManager.createGroup( "0", tag + "p" );
		accessManager.createGroup( "0", tag + "q" );
		try {
			Group p = accessManager.getGroupByName( "0", tag + "p" );
			Group q = accessManager.getGroupByName( "0", tag + "q" );
			// p and q each contain the other, forming a cycle, and the user is added only to q.
			p.addGroup( q );
			q.addGroup( p );
			accessManager.update( p );
			accessManager.update( q );
			accessManager.addUserToGroup( "0", tag + "f", tag + "q" );
			// The deep listing from p reaches the user through q and must stop at the cycle,
			// counting that one user once.
			assertEquals( 1, accessManager.getUsers( accessManager.getGroupByName( "0", tag + "p" ), true ).size() );
		} finally {
			accessManager.deleteGroup( "0", tag + "p" );
			accessManager.deleteGroup( "0", tag + "q" );
			accessManager.deleteUser( "0", tag + "f" );
		}
	}


	/**
	 * Creates and saves an active user document through the given application, with login and name
	 * equal, and returns it so callers can read its Id and access.
	 */
	private static Document createUser( UserApplication application, String login ) throws Exception {
		Document user = application.create( "Rights", "User" );
		user.setValue( "Login", login );
		user.setValue( "Name", login );
		user.setValue( "Active", new Value( true ) );
		user.save( true );
		return user;
	}


	/**
	 * Query on the User type that matches one login exactly.
	 */
	private static Query byLogin( String login ) {
		Query query = Query.create( "User" );
		query.add( Query.exp( "Login", "=", new Value( login ) ) );
		return query;
	}

}
