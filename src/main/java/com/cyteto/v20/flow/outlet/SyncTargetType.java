package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.document.DataItem;

/**
 * Mechanism that helps create a data item suitable for synchronizing to the
 * target datastore in a sync outlet. This is due to that fact that the target
 * system typically has an own data schema which does not have to resemble the
 * schema of the source system, and this might complicate the process of
 * mapping data from source system items to target system items. The target
 * type allows to choose the target system for all items to synchronize.
 */
public class SyncTargetType {

	
	/**
	 * Null means no fixed type, in which case the source item's type is used.
	 */
	private String fixedType;
	
	
	/**
	 * Create with explicit, static target type. This type determines what the
	 * target type of all items pushed to the outlet should be. 
	 */
	public SyncTargetType( String fixedType ) {
		
		this.fixedType = fixedType;
		
	}
	
	
	/**
	 * Default constructor. The target item type will then be the same as the
	 * source item type.
	 */
	public SyncTargetType() {
		
	}
	
	
	/**
	 * Returns the fixed type whenever one was given, for every item; otherwise falls back to the
	 * item's own type, so with the default constructor the item must not be null.
	 */
	public String getType( DataItem item ) {
		
		if( fixedType != null ) {
			return fixedType;
		}
		
		return item.getType();
		
	}
	
	
	/**
	 * Factory method for creating the default target type. The target item type
	 * will then be the same as the source item type.
	 */
	public static SyncTargetType defaultTargetType() {
		
		return new SyncTargetType();
		
	}
	
	
}
