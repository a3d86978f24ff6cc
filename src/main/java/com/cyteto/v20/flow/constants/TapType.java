/*
 * Defines five named tap kinds (Compound, Datastore, Sql, Ldap, Propertyfile) as shared singleton
 * constants, each with a name and an ordinal set by declaration order. forName and create return
 * the constant whose name matches exactly, and readResolve replaces any deserialized copy with the
 * constant at the same position in VALS. The public constructor creates a nameless helper instance
 * that writes all five names into a server collection named TapType.
 */
package com.cyteto.v20.flow.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TapType implements Comparable, Serializable, ProgrammingConstants {

  // Internal


  public static final String COLLECTION_NAME = "TapType";


  public TapType (ServerCollectionManager serverCollectionManager) {

    // The helper instance has no name, so getName and toString on it return null.
    name = null;

    ReloadableCollection collection =  new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);

    // Adds the five names to the collection in VALS order.
    for (Iterator i = getAll().iterator(); i.hasNext();) {
      collection.add(Value.create(((TapType)i.next()).getName()));
    }
  }

  @Override
  public String getCollectionName () {
    return COLLECTION_NAME;
  }

  /**
   * Has to be declared before the constants so that it starts at 0 for them, numbering COMPOUND 0
   * through PROPERTYFILE 4.
   */
  private static int nextOrdinal = 0;

  private final String name;
  /**
   * Drawn from the shared counter for every instance built, helper instances included.
   */
  private final int ordinal = nextOrdinal++;

  private TapType (String name) {
    this.name = name;
  }

  @Override
  public String getName () {
    return name;
  }

  @Override
  public String toString () {
    return getName ();
  }

  @Override
  public int compareTo (Object object) {
    // Compares declaration positions; for example PROPERTYFILE (4) against COMPOUND (0) gives 4.
    return ordinal - ((TapType)object).ordinal;
  }

  // End of Internal


  
   public static final TapType COMPOUND = new TapType ("Compound");
  
   public static final TapType DATASTORE = new TapType ("Datastore");
  
   public static final TapType SQL = new TapType ("Sql");
  
   public static final TapType LDAP = new TapType ("Ldap");
  
   public static final TapType PROPERTYFILE = new TapType ("Propertyfile");
  
  /**
   * Null, so getDefault returns no default tap type.
   */
  public static final TapType DEFAULT = null;

  /**
   * Entries must follow declaration order, because readResolve picks a constant by using its
   * ordinal as the index.
   */
  private static final TapType[] VALS = {
               COMPOUND,
               DATASTORE,
               SQL,
               LDAP,
               PROPERTYFILE,
      };

  /**
   * Java serialization calls this after reading, so a copy of LDAP (ordinal 3) resolves to VALS[3]
   * and == comparisons hold.
   */
  private Object readResolve () throws ObjectStreamException {
    return VALS[ordinal];
  }

  /**
   * Matching is exact and case-sensitive, so "sql" is not found; an unknown or null name throws
   * ClassNotFoundException.
   */
  public static TapType forName (String name) throws ClassNotFoundException {
    for (int i=0; i<VALS.length; i++) {
      if (VALS[i].name.equals(name)) return VALS[i];
    }
    throw new ClassNotFoundException ("Invalid TapType name: '" + name + "'");
  }

  public TapType create (String name) throws ClassNotFoundException {
    return forName (name);
  }

  public void reload() {
    // Nothing to do here.
    // These constants are immutable, so no reloading necessary.
  }

  public List getAll () {
    // Gives a fixed-size list view backed by VALS.
    return Arrays.asList (VALS);
  }

  
  /**
   * Exposes the VALS array itself instead of a copy.
   */
  public static TapType[] all() { return VALS; }
  public ProgrammingConstants getDefault() { return DEFAULT; }

  @Override
  public void start() {
    // NOP
  }

  @Override
  public void stop() {
    // NOP
  }

  public int getOrder() {
    return Integer.MIN_VALUE;
  }
  
}
