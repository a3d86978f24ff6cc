/*
 * Tallies query results by owner and by category as the base iterator hands documents to
 * iterateImpl one at a time. For each kind, two structures are kept in step: a plain
 * value-to-count map and a reverse-ordered TreeMap keyed by count and value. The tree's values
 * therefore read as a top list from most to fewest nodes. The getters report whatever has been
 * counted so far.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.infomarket.DetailedStatistics;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DetailedStatisticsImpl extends QueryResultIterator
	implements DetailedStatistics {

	// users id sorted by number of nodes: descending

	private SortedMap<CompoundComparable, Integer> users =
		new TreeMap<CompoundComparable, Integer>(Collections.reverseOrder());

	// user id <> number of nodes

	private Map<Integer, Integer> userCounts =
		new HashMap<Integer, Integer>();

	// category names sorted by number of nodes: descending

	private SortedMap<CompoundComparable, String> categories =
		new TreeMap<CompoundComparable, String>(Collections.reverseOrder());

	// category <> number of nodes

	private Map<String, Integer> categoryCounts =
		new HashMap<String, Integer>();

	public DetailedStatisticsImpl( Application application, Query query ) {

		super( application, query );

	}

	public boolean iterateImpl( Document document ) {

		// The document is wrapped with no persister and no new id, only to read its owner and
		// category.
		InfoNode node = new DocumentBasedInfoNode( document, null, false );

		Integer ownerId = node.getOwnerId();
		String category = node.getCategory();

		// handle users

		Integer count = userCounts.get( ownerId );

		if ( count == null ) {

			count = new Integer( 1 );

			// The key pairs the count with the id, so users with equal counts each get their own
			// tree entry.
			CompoundComparable key = new SimpleCompoundComparable( count, ownerId );

			users.put( key, ownerId );

		} else {

			CompoundComparable key = new SimpleCompoundComparable( count, ownerId );

			// The key contains the count, so the old key must be removed before the incremented
			// one is added; otherwise the owner would appear twice in the top list. For example,
			// owner 7 at count 2 has key (2, 7), and after this document it is re-keyed to (3, 7).
			users.remove( key );

			count = new Integer( count.intValue() + 1 );

			key = new SimpleCompoundComparable( count, ownerId );

			users.put( key, ownerId );

		}

		userCounts.put( ownerId, count );

		// handle categories

		count = categoryCounts.get( category );

		if ( count == null ) {

			count = new Integer( 1 );

			CompoundComparable key = new SimpleCompoundComparable( count, category );

			categories.put( key, category );

		} else {

			CompoundComparable key = new SimpleCompoundComparable( count, category );

			// Same re-keying as for owners: the entry under the old count is dropped, then the
			// category is re-inserted under count plus one.
			categories.remove( key );

			count = new Integer( count.intValue() + 1 );

			key = new SimpleCompoundComparable( count, category );

			categories.put( key, category );

		}

		categoryCounts.put( category, count );

		// continue iteration

		return true;

	}

	public Collection<Integer> getUserTopList() {

		// Values come back in key order, highest count first, as a view backed by the tree.
		return users.values();

	}

	public int getNodeCountForUser( Integer userId ) {

		Integer count = userCounts.get( userId );

		// Owners never seen during iteration report 0 rather than null.
		if ( count == null ) {
			return 0;
		} else {
			return count.intValue();
		}

	}

	public Collection<String> getCategoryTopList() {

		return categories.values();

	}

	public int getNodeCountForCategory( String category ) {

		// Categories never seen during iteration report 0.
		Integer count = categoryCounts.get( category );

		if ( count == null ) {
			return 0;
		} else {
			return count.intValue();
		}

	}

}
