/*
 * Type-safe enumeration of the entity types in the OpenOffice configuration realm, currently one
 * constant for the connection config. Name lookup, listing and the default implementation class
 * all read the VALS array, and deserialization resolves back to the same instance.
 */
package com.cyteto.v20.openoffice;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;
import com.cyteto.v20.openoffice.impl.OpenOfficeConnectionConfigImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class OpenOfficeConfigRealmType implements EntityType, EntityTypes, Comparable, Serializable {
  private final String name;
  /**
   * Declared before the constants so it is already zero when they are constructed.
   */
  private static int nextOrdinal =0;
  /**
   * Ordinals count up in creation order, so each constant's ordinal equals its index in VALS,
   * which readResolve relies on.
   */
  private final int ordinal = nextOrdinal++;
  private OpenOfficeConfigRealmType(String name) { this.name = name; }
  public String getName() { return name; }
  public String toString() { return getName(); }
  /**
   * Sorts by declaration order; an argument of any other type throws ClassCastException.
   */
  public int compareTo(Object o) { return (ordinal - ((OpenOfficeConfigRealmType)o).ordinal);}

  public static final OpenOfficeConfigRealmType OPEN_OFFICE_CONNECTION_CONFIG = new OpenOfficeConfigRealmType("OpenOfficeConnectionConfig");
  private static final OpenOfficeConfigRealmType[] VALS = {
    OPEN_OFFICE_CONNECTION_CONFIG};

  /**
   * Returning the canonical instance keeps identity checks, like the one in
   * getDefaultImplementation, valid after deserialization.
   */
  private Object readResolve() throws ObjectStreamException { return VALS[ordinal]; }

  public static OpenOfficeConfigRealmType forName(String name) throws ClassNotFoundException {
    for (int i = 0; i < VALS.length; i++) if (VALS[i].name.equals(name)) return VALS[i];
    throw new ClassNotFoundException("Invalid OpenOfficeConfigRealmType name: '" + name + "'");
  }

  public EntityType get(String name) throws ClassNotFoundException { return  forName(name); }

  public Class getDefaultImplementation() {
    if (this == OPEN_OFFICE_CONNECTION_CONFIG) return OpenOfficeConnectionConfigImpl.class;
    return null;
  }

  public List getAll() {
    return Arrays.asList(VALS);
  }

  public static OpenOfficeConfigRealmType[] all() { return VALS; }

  public boolean has(String typeName) {
    for (int i = 0; i < VALS.length; i++) if (VALS[i].getName().equals(typeName)) return true;
    return false;
  }

}
