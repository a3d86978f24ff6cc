package com.cyteto.v20.build.util;

import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BuildUtils {
	
	/**
	 * Determine the list of names leading from the root to a build key
	 * @param deploymentKey
	 */
	public static List<String> getPath( BuildKey deploymentKey ) {
		
		// The root key contributes no name, so the path starts with the first key below the root.
		BuildKey parent = deploymentKey.getParent();
		// A fresh mutable list is returned so each recursive level can append its own name.
		if( parent == null ) return new ArrayList<String>();
		
		List<String> path = getPath( parent );
		path.add( deploymentKey.getName() );
		return path;
	}
	
	
	/**
	 * Walks down from currentNode one name per index, starting at pathIndex; returns null as soon
	 * as a name has no child.
	 */
	public static BuildNode followPath( BuildNode currentNode, List path, int pathIndex ) {
		
		if( pathIndex < path.size() ) {
			
			String currentName= (String)path.get( pathIndex );
			BuildNode child = (BuildNode)currentNode.getChild( currentName );
			if( child == null ) return null;
			
			return followPath( child, path, pathIndex+1 );
			
		}
		// An index at or past the end of the path resolves to the node reached so far.
		return currentNode;
	}	
	
	
	/**
	 * Take a colon separated string of node names and return it as a list in reverse order
	 */
	public static List<String> parsePath( String buildPath ) {
		List<String> path = new ArrayList<String>();
		// Empty tokens are skipped, so "a::b" gives two names, and an empty string gives an empty
		// list.
		StringTokenizer tok = new StringTokenizer( buildPath, ":" );
		while( tok.hasMoreTokens() ) path.add( 0, tok.nextToken() ); 		
		return path;
	}
		

}
