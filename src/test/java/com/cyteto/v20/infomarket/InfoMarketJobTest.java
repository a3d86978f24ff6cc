/*
 * Each test runs against a started server as the superuser, takes the market client and factory
 * from a user application, inserts nodes and reads them back through load or getTopList. Keywords
 * and categories carry the current time, so entries from earlier runs cannot match, since these
 * tests delete nothing.
 */
package com.cyteto.v20.infomarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.infomarket.base.Factory;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The infomarket (config/Module_InfoMarket.xml) is built at the start and takes two entries under
 * one keyword.
 */
public class InfoMarketJobTest {

	@Test
	public void infoMarketTakesTwoEntries() throws Exception {
		Server server = RunningServer.start();
		assertNotNull( server.getComponentOfType( InfoMarket.class ) );
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		InfoMarketClient market = application.getComponentOfType( InfoMarketClient.class );
		Factory factory = application.getComponentOfType( Factory.class );
		// The millisecond suffix makes the keyword new to this run, so the count below sees only
		// the two nodes inserted here.
		String keyWord = "kw" + System.currentTimeMillis();
		for( String content : new String[] { "first", "second" } ) {
			// A fresh node is created for each pass. Both nodes name the same keyword, so both
			// inserts must land under it.
			InfoNode node = market.createNode( keyWord, application, factory );
			node.setContent( content );
			market.insert( node );
		}
		// The loaded object is cast to KeyWord. A size of 2 shows that the second insert was added
		// next to the first and did not stand alone.
		assertEquals( 2, ( (KeyWord)market.load( keyWord ) ).getInfoNodes( true ).size() );
	}

	@Test
	public void topListFollowsTheCategoryOfEachRequest() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		InfoMarketClient market = application.getComponentOfType( InfoMarketClient.class );
		Factory factory = application.getComponentOfType( Factory.class );
		String tag = "tl" + System.currentTimeMillis();
		// The two categories differ only in their last letter, a or b, and each node's keyword
		// equals its category.
		for( String category : new String[] { tag + "a", tag + "b" } ) {
			InfoNode node = market.createNode( category, application, factory );
			node.setCategory( category );
			market.insert( node );
		}
		// The result for category a is dropped. The request only makes sure that the next request,
		// for b, must not hand back the list built for a.
		market.getTopList( TopListMode.LAST_CREATED, Collections.singletonList( tag + "a" ) );
		List topList = market.getTopList( TopListMode.LAST_CREATED, Collections.singletonList( tag + "b" ) );
		// The first entry of the b list must be the b keyword, not the a keyword just asked for.
		assertEquals( tag + "b", ( (KeyWord)topList.get( 0 ) ).getKeyWord() );
	}

	@Test
	public void longEntryKeepsItsTenthPart() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		InfoMarketClient market = application.getComponentOfType( InfoMarketClient.class );
		Factory factory = application.getComponentOfType( Factory.class );
		String keyWord = "long" + System.currentTimeMillis();
		StringBuilder content = new StringBuilder();
		// Ten-character blocks are appended until the length reaches 2300. 230 blocks give exactly
		// 2300 characters.
		while( content.length() < 2300 ) {
			content.append( "0123456789" );
		}
		InfoNode node = market.createNode( keyWord, application, factory );
		node.setContent( content.toString() );
		market.insert( node );
		InfoNode stored = ( (KeyWord)market.load( keyWord ) ).getInfoNodes( true ).first();
		// The stored text must equal the whole string, so none of its parts may be lost or
		// reordered on the way into storage.
		assertEquals( content.toString(), stored.getContent() );
	}

}
