/*
 * Defines two named trigger kinds, Cron and Manual, as shared singleton constants with a name and
 * a declaration-order ordinal. Lookups by name go through forName or create, which scan VALS, and
 * readResolve maps a deserialized copy back onto the constant at the same ordinal. The public
 * constructor builds a nameless helper instance that writes both names into a server collection
 * called TriggerType.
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

public class TriggerType implements Comparable, Serializable, ProgrammingConstants {

  // Internal


  public static final String COLLECTION_NAME = "TriggerType";


  public TriggerType (ServerCollectionManager serverCollectionManager) {

    // No name is set on this helper, so getName on it gives null.
    name = null;

    ReloadableCollection collection =  new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);

    // Writes Cron then Manual into the collection, in VALS order.
    for (Iterator i = getAll().iterator(); i.hasNext();) {
      collection.add(Value.create(((TriggerType)i.next()).getName()));
    }
  }

  @Override
  public String getCollectionName () {
    return COLLECTION_NAME;
  }

  /**
   * Placed above the constants so it is 0 when they are built, giving CRON 0 and MANUAL 1.
   */
  private static int nextOrdinal = 0;

  private final String name;
  private final int ordinal = nextOrdinal++;

  private TriggerType (String name) {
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
    // Orders by declaration, so MANUAL compared with CRON gives 1 - 0 = 1.
    return ordinal - ((TriggerType)object).ordinal;
  }

  // End of Internal


  
   public static final TriggerType CRON = new TriggerType ("Cron");
  
   public static final TriggerType MANUAL = new TriggerType ("Manual");
  
  /**
   * Null, so getDefault returns no default trigger.
   */
  public static final TriggerType DEFAULT = null;

  /**
   * Kept in declaration order, since readResolve uses the ordinal as the index into this array.
   */
  private static final TriggerType[] VALS = {
               CRON,
               MANUAL,
      };

  /**
   * Java serialization calls this after reading, so a read-back MANUAL (ordinal 1) becomes
   * VALS[1].
   */
  private Object readResolve () throws ObjectStreamException {
    return VALS[ordinal];
  }

  /**
   * Exact, case-sensitive match; "cron" or a null name ends in ClassNotFoundException.
   */
  public static TriggerType forName (String name) throws ClassNotFoundException {
    for (int i=0; i<VALS.length; i++) {
      if (VALS[i].name.equals(name)) return VALS[i];
    }
    throw new ClassNotFoundException ("Invalid TriggerType name: '" + name + "'");
  }

  public TriggerType create (String name) throws ClassNotFoundException {
    return forName (name);
  }

  public void reload() {
    // Nothing to do here.
    // These constants are immutable, so no reloading necessary.
  }

  public List getAll () {
    // A fixed-size list view over VALS.
    return Arrays.asList (VALS);
  }

  
  public static TriggerType[] all() { return VALS; }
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
