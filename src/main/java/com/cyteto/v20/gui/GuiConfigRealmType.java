package com.cyteto.v20.gui;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;
import com.cyteto.v20.gui.impl.ListViewConfigImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** Objects of this class are instances on the set of all GuiConfig types.
*/

public class GuiConfigRealmType implements EntityType, EntityTypes, Comparable, Serializable {
	
	/** The name of this RealmType
	*/
	private final String name;
	
	/** The (next) ordinal to use
	*/
	private static int nextOrdinal = 0;
	
	/** The ordinal of this object
	*/
	private final int ordinal = nextOrdinal ++;
	
	/** A constructor
	*/
	private GuiConfigRealmType (String name) {
		this.name = name;
	}
	
	/** Implementation of EntityType
	*/
	public String getName () {
		return name;
	}
	
	/** Implementation for toString ()
	*/
	public String toString () {
		return getName ();
	}
	
	/** Implementation for compareTo (Object)
	*/
	public int compareTo (Object object) {
		// Orders types by declaration order.
		return ordinal - ((GuiConfigRealmType) object).ordinal;
	}

	// CUSTOMIZE
	public final static GuiConfigRealmType LIST_VIEW_CONFIG = new GuiConfigRealmType ("ListViewConfig");
	
	// CUSTOMIZE
	private final static GuiConfigRealmType[] VALS = {
		LIST_VIEW_CONFIG
	};
	
	/** Implementation for readResolve
	*/
	private Object readResolve () throws ObjectStreamException {
		return VALS[ordinal];
	}
	
	/** Look up a type by its name
	*/
	public static GuiConfigRealmType forName (String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i ++) {
			if (VALS[i].name.equals (name)) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException ("Invalid GuiConfigRealmType name: '"+name+"'");
	}
	
	/** Implementation of the abstract get (String) introduced by class EntityTypes.
	*
	*	@see EntityTypes
	*/
	public EntityType get (String name) throws ClassNotFoundException {
		return forName (name);
	}

	/** Implementation of the abstract getDefaultImplementation () introduced by class EntityTypes.
	*
	*	@see EntityTypes
	*/
	public Class getDefaultImplementation () {
		// CUSTOMIZE
		if (this == LIST_VIEW_CONFIG) {
			return ListViewConfigImpl.class;
		}
		return null;
	}
	
	/** Implementation of the abstract getAll () introduced by class EntityTypes.
	*
	*	@see EntityTypes
	*/
	public List getAll () {
		return Arrays.asList (VALS);
	}
	
	/** Return all defined types as array
	*/
	public static GuiConfigRealmType[] all () {
		// Hands out the internal array, so any change made by a caller alters the lookup table.
		return VALS;
	}
	
	public boolean has (String typeName) {
		for (int i = 0; i < VALS.length; i ++) {
			if (VALS[i].getName ().equals (typeName)) {
				return true;
			}
		}
		return false;
		
	}
	

}
