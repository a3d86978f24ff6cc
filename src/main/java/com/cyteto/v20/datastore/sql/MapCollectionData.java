/*
 * Records stored collection entries per collection name, together with the indexes they occupy,
 * and compares an incoming value list against them. getDiff yields the values to add, each with
 * index -1, and the stored entries to remove. getNextFreeIndex hands out the lowest index not yet
 * taken and reserves it.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MapCollectionData implements CollectionData {
	
	
	/**
	 * Current collection entries.
	 */
	private Map<String, CollectionEntries> collections = new HashMap<>();
	
	/**
	 * Per collection the indexes already in use.
	 */
	private Map<String, SortedSet<Integer>> indexes = new HashMap<>();

	
	// ----------------------------------------------------------------------
	//
	// Add
	//
	// ----------------------------------------------------------------------
	
	@Override
	public void addEntry( String collectionName, int index, Value value ) {
		// The entry list and index set are created on first use of a name, and the index is
		// reserved so getNextFreeIndex will skip it.
		getCollection( collectionName, true ).add( new CollectionEntry( index, value ) );
		SortedSet<Integer> usedIndexes = getIndexes( collectionName, true );
		usedIndexes.add( index );
	}

	
	private CollectionEntries getCollection( String collectionName, boolean create ) {
		
		CollectionEntries entries = collections.get( collectionName );
		if ( entries == null && create ) {
			entries = new CollectionEntries();
			collections.put( collectionName, entries );
		}
		
		return entries;
		
	}

	
	private SortedSet<Integer> getIndexes( String collectionName, boolean create ) {
		
		SortedSet<Integer> usedIndexes = indexes.get( collectionName );
		if ( usedIndexes == null && create ) {
			usedIndexes = new TreeSet<Integer>();
			indexes.put( collectionName, usedIndexes );
		}
		
		return usedIndexes;
		
	}

	
	// ----------------------------------------------------------------------
	//
	// Compare
	//
	// ----------------------------------------------------------------------
	
	public CollectionDiff getDiff( String collectionName, ValueList collection ) {
		
		CollectionEntries storedCollection = getCollection( collectionName, false );
		
		if ( J.isNull( storedCollection ) ) {
			// With no stored entries, the whole incoming list becomes the added side and nothing
			// is removed.
			return new CollectionDiff( new CollectionEntries( collection ), null );
		}

		if ( J.isEmpty( collection ) ) {
			// An empty incoming list puts every stored entry on the removed side.
			return new CollectionDiff( null, storedCollection );
		}
		
		// Values are matched through their equals and hashCode, so duplicates in the incoming list
		// collapse in this set.
		Set<Value> hashedCollection = new HashSet<>();
		CollectionDiff diff = new CollectionDiff();
		
		// Add missing values
		for ( Value entry : collection ) {
			hashedCollection.add( entry );
			if ( ! storedCollection.containsValue( entry ) ) {
				// -1 marks an entry that has no index yet; getNextFreeIndex can supply one.
				diff.add( new CollectionEntry( -1, entry ) );
			}
		}

		// Delete values that are no longer required
		for ( CollectionEntry entry : storedCollection ) {
			if ( ! hashedCollection.contains( entry.getValue() ) ) {
				// Stored entries are removed whole, keeping their existing index.
				diff.remove( entry );
			}
		}
		
		return diff;
		
	}

	
	public int getNextFreeIndex( String collectionName ) {
		
		// Scans upward from 0; with {0, 1, 3} used it returns 2 and reserves it, so the next call
		// returns 4.
		SortedSet<Integer> usedIndexes = getIndexes( collectionName, true );
		int index = 0;
		
		while ( true ) {
			if ( ! usedIndexes.contains( index ) ) {
				usedIndexes.add( index );
				return index;
			}
			index++;
		}
		
	}

	
}
