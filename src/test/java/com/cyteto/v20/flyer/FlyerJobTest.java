/*
 * Tests the Flyer module as superuser. A folder with a unique name is made in the home folder and
 * given two subfolders; a third subfolder with a name already in use must throw
 * DuplicateKeyException, and the count must stay at two. The subfolders are deleted before their
 * parent. Two small checks cover Path and FlyerReply.
 */
package com.cyteto.v20.flyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.flyer2.base.FlyerReply;

import org.junit.Test;

/**
 * The Files action's module, "Flyer" (config/Module_Flyer.xml), opens the user's home folder, which
 * takes two folders and refuses a second folder of the same name.
 */
public class FlyerJobTest {

	@Test
	public void homeFolderOpensAndTakesTwoFolders() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		Folder home = ( (Flyer)application.getModule( "Flyer" ) ).home();
		assertTrue( home.isHome() );
		// The millisecond time keeps the folder name apart from those of earlier runs.
		String name = "f" + System.currentTimeMillis();
		Folder parent = home.newFolder( name, "Job test" );
		parent.newFolder( "a", "A" );
		parent.newFolder( "b", "B" );
		try {
			parent.newFolder( "a", "again" );
			fail();
		} catch( DuplicateKeyException expected ) {
		}
		// The parent is fetched again from home, so the count of two comes from the stored
		// folders.
		assertEquals( 2, home.getFolder( name ).countFolders( false ) );
		for( Folder folder : parent.getFolders( false ) )
			folder.delete();
		parent.delete();
	}


	@Test
	public void leadingParentStepsOfARelativePathStay() {
		// Leading ".." steps of a relative path are kept as given.
		assertEquals( "../../a", new Path( "../../a" ).toString() );
	}


	@Test
	public void notFoundAndNoAccessRepliesAreNotOk() {
		assertFalse( FlyerReply.notFound().isOk() );
		assertFalse( FlyerReply.noAccess().isOk() );
	}

}
