/*
 * Defines a fixed set of named actor kinds as shared singleton constants, each carrying a display
 * name and a declaration-order ordinal. Callers resolve a name through forName or create, which
 * scan the VALS array, and serialization maps a read-back copy onto the same constant through that
 * array. The public constructor builds a nameless helper instance whose only work is to write
 * every constant's name into a server collection named ActorType.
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

public class ActorType implements Comparable, Serializable, ProgrammingConstants {

  // Internal


  public static final String COLLECTION_NAME = "ActorType";


  public ActorType (ServerCollectionManager serverCollectionManager) {

    // The helper instance carries no name, so its getName and toString return null.
    name = null;

    ReloadableCollection collection =  new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);

    // Adds one value per constant, in VALS order: Compound, Sql, Mail, AutoNumber.
    for (Iterator i = getAll().iterator(); i.hasNext();) {
      collection.add(Value.create(((ActorType)i.next()).getName()));
    }
  }

  @Override
  public String getCollectionName () {
    return COLLECTION_NAME;
  }

  /**
   * Must stay declared above the constants so it is already 0 when they are built, which gives
   * COMPOUND 0 through AUTO_NUMBER 3.
   */
  private static int nextOrdinal = 0;

  private final String name;
  /**
   * Taken from the shared counter each time any instance is built, including helper instances from
   * the public constructor.
   */
  private final int ordinal = nextOrdinal++;

  private ActorType (String name) {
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
    // Orders by declaration position; for example SQL (1) compared with AUTO_NUMBER (3) gives -2.
    return ordinal - ((ActorType)object).ordinal;
  }

  // End of Internal


  
   public static final ActorType COMPOUND = new ActorType ("Compound");
  
   public static final ActorType SQL = new ActorType ("Sql");
  
   public static final ActorType MAIL = new ActorType ("Mail");
  
   public static final ActorType AUTO_NUMBER = new ActorType ("AutoNumber");
  
  /**
   * Left null, so getDefault hands back null and callers get no preset actor type.
   */
  public static final ActorType DEFAULT = null;

  /**
   * Must list the constants in the order they are declared, because readResolve looks a constant
   * up by its ordinal as the array index.
   */
  private static final ActorType[] VALS = {
               COMPOUND,
               SQL,
               MAIL,
               AUTO_NUMBER,
      };

  /**
   * Java serialization calls this after reading an object, so a copy such as MAIL (ordinal 2)
   * becomes VALS[2] and == checks still hold.
   */
  private Object readResolve () throws ObjectStreamException {
    return VALS[ordinal];
  }

  /**
   * The match is exact and case-sensitive, so "sql" fails; an unknown or null name ends in
   * ClassNotFoundException.
   */
  public static ActorType forName (String name) throws ClassNotFoundException {
    for (int i=0; i<VALS.length; i++) {
      if (VALS[i].name.equals(name)) return VALS[i];
    }
    throw new ClassNotFoundException ("Invalid ActorType name: '" + name + "'");
  }

  public ActorType create (String name) throws ClassNotFoundException {
    return forName (name);
  }

  public void reload() {
    // Nothing to do here.
    // These constants are immutable, so no reloading necessary.
  }

  /**
   * Returns a fixed-size list view over VALS.
   */
  public List getAll () {
    return Arrays.asList (VALS);
  }

  
  /**
   * Hands out the VALS array itself rather than a copy.
   */
  public static ActorType[] all() { return VALS; }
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
