/*
 * Holds the outcome of one access computation: an access mode, a relation code from Access, a
 * general relation code and an attic flag. clear resets the mode and relation to unevaluated and
 * the attic flag to false, so an instance can be reused; generalRelation keeps its value through
 * clear. A static table maps relation codes to names for reasonName. It is built once, under a
 * lock, by whichever call comes first.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.access.model.AccessMode;
import com.cyteto.v20.util.Constants;

import java.io.Serializable;

/**
 * Stores additional information about access
 * computation.
 */

public class AccessInfo implements Access, Serializable {

	private static final long serialVersionUID = 1L;

	private boolean attic;
	private byte relation;

	private static Constants constants;


	public AccessInfo() {

		// The shared name table is filled lazily on first use, by construction or by reasonName.
		initConstants();
		clear();

	}


	/**
	 * Synchronized so that concurrent first callers build the table only once. ACCESS_RESTRICTION
	 * gets no entry here.
	 */
	private static synchronized void initConstants() {
		if ( constants == null ) {
			constants = new Constants();
			constants.add( Access.UNEVALUATED, "UNEVALUATED" );
			constants.add( Access.STATIC_ACCESS_RIGHTS, "STATIC_ACCESS_RIGHTS" );
			constants.add( Access.NO_ACCESS_RIGHTS, "NO_ACCESS_RIGHTS" );
			constants.add( Access.OWNER, "OWNER" );
			constants.add( Access.RELATIVE, "RELATIVE" );
			constants.add( Access.FRIEND, "FRIEND" );
			constants.add( Access.GENERAL_RELATIVE, "GENERAL_RELATIVE" );
			constants.add( Access.GENERAL_FRIEND, "GENERAL_FRIEND" );
			constants.add( Access.SERVER_DYNAMIC, "SERVER_DYNAMIC" );
			constants.add( Access.APPLICATION_DYNAMIC, "APPLICATION_DYNAMIC" );
			constants.add( Access.OTHER, "OTHER" );
		}
	}


	/**
	 * Returns true, if the document is within attic.
	 */

	public boolean getAttic() {
		return attic;
	}


	public byte getRelation() {

		return relation;

	}


	public String toString() {

		// Only the access mode and the attic marker are printed; the relation codes never appear.
		StringBuffer stringbuffer = new StringBuffer( accessMode.toString() );
		if ( attic ) {
			stringbuffer.append( " (ATTIC)" );
		}

		return stringbuffer.toString();

	}


	public void clear() {
		accessMode = AccessMode.UNEVALUATED;
		relation = Access.UNEVALUATED;
		attic = false;
	}


	protected void setAttic( boolean flag ) {
		attic = flag;
	}


	protected void setRelation( byte b ) {
		relation = b;
	}


	public static String reasonName( byte reason ) {

		initConstants();
		return (String) constants.map( reason );

	}


	private byte generalRelation;


	public byte getGeneralRelation() {
		return generalRelation;
	}


	public void setGeneralRelation( byte generalRelation ) {
		this.generalRelation = generalRelation;
	}


	/**
	 * The constructor's call to clear assigns this same value again after the initializer runs.
	 */
	private AccessMode accessMode = AccessMode.UNEVALUATED;


	public AccessMode getAccessMode() {
		return accessMode;
	}


	public void setAccessMode( AccessMode accessMode ) {
		this.accessMode = accessMode;
	}


	public void setAccessRestriction( AccessRestriction restriction ) {

	}

}
