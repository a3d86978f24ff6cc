/*
 * Keeps string values in a tree addressed by dot-separated paths such as 'a.b.c'. Each Entry node
 * holds an optional value and a lazily created TreeMap of children, so children are always listed
 * in ascending name order; the empty path addresses the root. Every change calls the persister's
 * save with the path, and the constructor hands the registry to load. The indexed methods treat
 * the sorted child order as a list. insert asks StringUtils.generateName for a name between two
 * neighbours, and when that returns null, reorg renames all children to spaced numbers.
 */
package com.cyteto.v20.util;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class Registry {

	private Entry root;
	private RegistryPersister persister;

	/**
	 * <p>A hierarchical registry for string values. Values are accessed via
	 * paths, e.g. "root.person.peter.age".
	 * 
	 */
	public Registry( RegistryPersister persister ) {

		this.persister = persister;
		// root is created before load, since load receives this partly built registry and the tree
		// must exist for any calls it makes.
		root = new Entry();

		persister.load( this );

	}

	/**
	 * <p>Set a value at a specific path within the registry. If the path does not 
	 * exist, it will be created.
	 *
	 */
	public synchronized void set( String path, String value ) {

		Vector elements = parsePath( path );
		// create=true builds every missing entry along the path; an empty path, or one made only
		// of dots, sets the root's value.
		Entry entry = getEntry( elements, elements.size(), true );

		entry.setValue( value );

		persister.save( this, path );

	}

	/**
	 * <p>Get a value at a specific path within the registry. If the path does not 
	 * exist, NullPointerException will be thrown.
	 *
	 */
	public synchronized String get( String path ) {

		Vector elements = parsePath( path );
		Entry entry = getEntry( elements, elements.size(), false );

		if ( entry == null )
			throw new NullPointerException( "No such path '" + path + "'" );

		// May return null, because entries created only as parents by set have no value.
		return entry.getValue();

	}

	/**
	 * <p>Check whether a value at a specific path within the registry exists.
	 *
	 */
	public synchronized boolean has( String path ) {

		Vector elements = parsePath( path );
		Entry entry = getEntry( elements, elements.size(), false );

		return ( entry != null );

	}

	/**
	 * <p>Remove a specific path from the registry. The path must exist, otherwise 
	 * a NullPointerException will be thrown.
	 * 
	 */
	public synchronized void remove( String path ) {

		Vector elements = parsePath( path );
		Entry entry = getEntry( elements, elements.size(), false );

		if ( entry == null )
			throw new NullPointerException( "No such path '" + path + "'" );
		// The empty path resolves to root.
		if ( entry == root )
			throw new NullPointerException( "Root entry may not be removed" );

		Entry parent = getEntry( elements, elements.size() - 1, false );
		if ( parent == null )
			return;

		Map map = parent.getMap( false );
		if ( map != null ) {

			// Removes the whole subtree below the last path element, then saves.
			map.remove( elements.get( elements.size() - 1 ) );
			persister.save( this, path );

		}

	}

	/**
	 * <p>Get a set of all children of a specific path. If the path does not 
	 * exist, NullPointerException will be thrown.
	 */
	public synchronized Set getChildren( String path ) {

		Vector elements = parsePath( path );
		Entry entry = getEntry( elements, elements.size(), false );

		if ( entry == null )
			throw new NullPointerException( "No such path '" + path + "'" );

		// Returns the live key set of the child map, creating an empty map if needed, so later
		// changes show through it.
		return entry.getMap( true ).keySet();

	}

	public synchronized int size( String path ) {

		Vector elements = parsePath( path );
		Entry entry = getEntry( elements, elements.size(), false );

		if ( entry == null )
			throw new NullPointerException( "No such path '" + path + "'" );

		Map map = entry.getMap( false );
		if ( map == null )
			return 0;
		else
			return map.size();

	}

	public synchronized void add( String path, String value ) {

		// Appending uses index = current child count, so insert's nameAfter is null.
		insert( path, size( path ), value );

	}

	/**
	 * index counts children in sorted name order and must be from 0 to the child count, and the
	 * path must already exist. For children '10' and '20' and index 1, the new name comes from
	 * generateName('10', '20').
	 */
	public synchronized void insert( String path, int index, String value ) {

		Object[] names = getChildren( path ).toArray();
		String nameBefore = ( index == 0 ) ? null : (String) names[index - 1];
		String nameAfter = ( index == names.length ) ? null
				: (String) names[index];

		String newName = StringUtils.generateName( nameBefore, nameAfter );

		if ( newName == null ) {

			Vector elements = parsePath( path );
			Entry entry = getEntry( elements, elements.size(), false );

			// getChildren above already created the child map, so reorg finds one to rename.
			reorg( entry, index, value );
			persister.save( this, path );

		} else {

			set( path + "." + newName, value );

		}

	}

	/**
	 * Same name search as insert, without changing anything; false means insert would renumber all
	 * children.
	 */
	public synchronized boolean insertPossible( String path, int index ) {

		Object[] names = getChildren( path ).toArray();
		String nameBefore = ( index == 0 ) ? null : (String) names[index - 1];
		String nameAfter = ( index == names.length ) ? null
				: (String) names[index];

		String newName = StringUtils.generateName( nameBefore, nameAfter );

		return ( newName != null );

	}

	/**
	 * names[index] throws ArrayIndexOutOfBoundsException when index is outside the child count.
	 */
	public synchronized String get( String path, int index ) {

		Object[] names = getChildren( path ).toArray();
		return get( path + "." + names[index] );

	}

	public synchronized void remove( String path, int index ) {

		Object[] names = getChildren( path ).toArray();
		remove( path + "." + names[index] );

	}

	/**
	 * Copies every valued entry of the subtree into map, keyed by full normalized path; for path
	 * 'a..b' the keys start with 'a.b'.
	 */
	public synchronized void toMap( Map map, String path ) {

		Vector elements = parsePath( path );
		Entry entry = getEntry( elements, elements.size(), false );

		if ( entry == null )
			throw new NullPointerException( "No such path '" + path + "'" );

		path = normalize( elements );

		dump( path, entry, map );

	}

	/**
	 * Writes each key of map below path; keys and values must be Strings, and each set triggers
	 * its own save.
	 */
	public synchronized void fromMap( Map map, String path ) {

		Vector elements = parsePath( path );
		path = normalize( elements );

		// No separator when the base is the root, so keys are stored as given.
		String sep = path.trim().length() == 0 ? "" : ".";

		Iterator i = map.keySet().iterator();
		while ( i.hasNext() ) {

			String key = (String) i.next();
			String value = (String) map.get( key );
			set( path + sep + key, value );

		}

	}

	private void dump( String path, Entry entry, Map map ) {

		String value = entry.getValue();
		if ( value != null ) {

			map.put( path, value );

		}

		Map children = entry.getMap( false );
		if ( children == null )
			return;

		String sep = path.trim().length() == 0 ? "" : ".";

		Iterator i = children.keySet().iterator();
		while ( i.hasNext() ) {

			String name = (String) i.next();
			Entry child = (Entry) children.get( name );

			dump( path + sep + name, child, map );

		}

	}

	/**
	 * Only ASCII letters, digits and '.', '%', '_' and '-' are allowed; anything else throws
	 * NullPointerException. StringTokenizer drops empty tokens, so leading, trailing or doubled
	 * dots are ignored, and 'a..b' parses as [a, b].
	 */
	private Vector parsePath( String path ) {

		for ( int i = 0; i < path.length(); i++ ) {

			char c = path.charAt( i );
			if ( !( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' )
					|| ( c >= '0' && c <= '9' ) || ( c == '.' ) ||( c == '%' ) || (c == '_') || (c=='-') ) ) {

				throw new NullPointerException( "Character '" + c + "' (" + ( (int) c )
						+ ") is not allowed in path." );

			}

		}

		Vector result = new Vector();

		StringTokenizer tokens = new StringTokenizer( path, "." );
		while ( tokens.hasMoreTokens() ) {

			result.add( tokens.nextToken() );

		}

		return result;

	}

	/**
	 * <p>Get entry at specific path
	 *
	 */
	private Entry getEntry( Vector path, int size, boolean create ) {

		// Resolves recursively from the root: the entry for the first size elements is looked up
		// in the child map of the entry for the first size-1 elements.
		if ( size == 0 )
			return root;
		else {

			Entry parent = getEntry( path, size - 1, create );

			// Without create, a missing parent or a parent with no child map ends the search with
			// null.
			if ( parent == null || parent.getMap( create ) == null )
				return null;
			else {

				Entry entry = (Entry) parent.getMap( true ).get(
						path.elementAt( size - 1 ) );
				if ( entry == null && create ) {

					// New entries start with an empty child map and no value.
					entry = new Entry( new TreeMap() );
					parent.getMap( true ).put( path.elementAt( size - 1 ),
							entry );

				}

				return entry;

			}

		}

	}

	/**
	 * Joins elements with dots, giving '' for none.
	 */
	private String normalize( Vector elements ) {

		String path = null;

		for ( int i = 0; i < elements.size(); i++ ) {

			String element = (String) elements.get( i );

			if ( path == null ) {
				path = element;
			} else {
				path += "." + element;
			}

		}

		return ( path == null ) ? "" : path;

	}

	/**
	 * Rebuilds the child map of entry under zero-padded numeric names ending in '0'. It places
	 * value at position index and keeps the old children, with their subtrees, in their old order.
	 * With a two-digit pattern, three children and index 1, the names become 000, 010 (new value),
	 * 020, 030.
	 */
	private void reorg( Entry entry, int index, String value ) {

		Map oldMap = entry.getMap( false );

		int length = ( ( "" + oldMap.size() + 1 ).length() );
		String pattern = "";
		for ( int i = 0; i < length; i++ ) {
			pattern += '0';
		}

		DecimalFormat format = new DecimalFormat( pattern );

		entry.setMap( null );
		Map newMap = entry.getMap( true );

		Iterator oldNames = oldMap.keySet().iterator();
		int i = 0;
		while ( oldNames.hasNext() ) {

			String newName = format.format( i ) + "0";
			// When i equals index, the new value takes that slot and oldNames is not advanced, so
			// the displaced child gets the next number.
			if ( i == index ) {

				newMap.put( newName, new Entry( value ) );

			} else {

				String oldName = (String) oldNames.next();
				newMap.put( newName, (Entry) oldMap.get( oldName ) );

			}

			i++;

		}

		// An index equal to the old child count appends the value after all old children.
		if ( i == index ) {

			String newName = format.format( i ) + "0";
			newMap.put( newName, new Entry( value ) );

		}

	}

	/**
	 * Node of the tree; map stays null until a child is added or getMap(true) is called.
	 */
	private class Entry {

		private String value;
		private Map map;

		public Entry() {

		}

		public Entry( String value ) {

			this.value = value;

		}

		public Entry( Map map ) {

			this.map = map;

		}

		public String getValue() {

			return value;

		}

		public void setValue( String value ) {

			this.value = value;

		}

		public Map getMap( boolean create ) {

			if ( map == null && create )
				map = new TreeMap();
			return map;

		}

		public void setMap( Map map ) {

			this.map = map;

		}

	}

}
