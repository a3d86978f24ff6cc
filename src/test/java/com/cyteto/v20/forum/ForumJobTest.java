/*
 * Exercises the forum module directly through a UserApplication of the su login on a started
 * server, with no HTTP in between. ForumEntry documents are saved, a reply linked to its parent
 * through InReplyTo is checked against that parent, and ForumUtils is asked for an entry's
 * children and for a topic's summary document. Topic titles carry System.nanoTime, so runs against
 * the same database do not meet, and the saved entries are removed in finally blocks.
 */
package com.cyteto.v20.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;

import java.util.Collections;

import org.junit.Test;

/**
 * Posting an entry and a reply in the forum, and reading them back with their topic.
 */
public class ForumJobTest {

	@Test
	public void postReplyAndRead() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		String topic = "topic" + System.nanoTime();
		Document entry = app.create( Forum.MODULE_NAME, "ForumEntry" );
		entry.setValue( "Topic", topic );
		entry.setValue( "Text", "first post" );
		assertTrue( entry.save( true ) );
		String entryId = entry.stringValue( "Id" );
		Document reply = app.create( Forum.MODULE_NAME, "ForumEntry" );
		// The reply sets no Topic of its own; the assertion below expects saving to give it the
		// parent's topic.
		reply.setValue( "InReplyTo", entryId );
		reply.setValue( "Text", "a reply" );
		try {
			assertTrue( reply.save( true ) );
			assertEquals( topic, reply.stringValue( "Topic" ) );
			assertEquals( Collections.singletonList( reply.stringValue( "Id" ) ), ForumUtils.findChildEntries( app, entryId ) );
			Document summary = ForumUtils.getTopicByTitle( app, topic );
			// Size 2 counts the first post and its reply under the one topic.
			assertEquals( 2, summary.intValue( "Size" ) );
		} finally {
			reply.remove();
			entry.remove();
			// With both entries removed, no summary is expected for the topic any more.
			assertNull( ForumUtils.getTopicByTitle( app, topic ) );
			app.logout();
		}
	}


	@Test
	public void movingAnEntryToAnotherTopicClearsTheOldTopic() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		String oldTopic = "old" + System.nanoTime();
		String newTopic = "new" + System.nanoTime();
		Document entry = app.create( Forum.MODULE_NAME, "ForumEntry" );
		entry.setValue( "Topic", oldTopic );
		entry.setValue( "Text", "post" );
		assertTrue( entry.save( true ) );
		try {
			entry.setValue( "Topic", newTopic );
			assertTrue( entry.save( true ) );
			// Saving the moved entry must drop the old topic's summary, since no entry holds it
			// now, while the new topic counts the one entry.
			assertNull( ForumUtils.getTopicByTitle( app, oldTopic ) );
			assertEquals( 1, ForumUtils.getTopicByTitle( app, newTopic ).intValue( "Size" ) );
		} finally {
			entry.remove();
			app.logout();
		}
	}

}
