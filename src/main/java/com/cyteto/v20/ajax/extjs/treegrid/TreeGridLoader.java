package com.cyteto.v20.ajax.extjs.treegrid;

/**
 * Supplies the rows of one tree grid, found again through its loader id.
 */
public interface TreeGridLoader {

	/**
	 * Must be unique per application; registering a second loader with the same id replaces the
	 * first.
	 */
	String getLoaderId();


	/**
	 * Loads the rows below the given parent node.
	 * 
	 * @param parentId
	 *           The id of the parent node. If null, the root-level rows
	 *           are fetched.
	 */
	Iterable<TreeGridRow> getRows( String parentId );

}
