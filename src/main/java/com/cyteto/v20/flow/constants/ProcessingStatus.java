/*
 * Defines two named processing outcomes, Success and Failure, as shared singleton constants with a
 * name and an ordinal fixed by declaration order. forName and create look a status up by exact
 * name in VALS, and readResolve swaps a deserialized copy for the constant at the same ordinal.
 * The public constructor makes a nameless helper that writes both names into a server collection
 * called ProcessingStatus.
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

public class ProcessingStatus implements Comparable, Serializable, ProgrammingConstants {

  // Internal


  public static final String COLLECTION_NAME = "ProcessingStatus";


  public ProcessingStatus (ServerCollectionManager serverCollectionManager) {

    // This helper carries no name of its own; getName on it returns null.
    name = null;

    ReloadableCollection collection =  new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);

    // Writes Success then Failure into the collection, following the VALS order.
    for (Iterator i = getAll().iterator(); i.hasNext();) {
      collection.add(Value.create(((ProcessingStatus)i.next()).getName()));
    }
  }

  @Override
  public String getCollectionName () {
    return COLLECTION_NAME;
  }

  /**
   * Declared ahead of the constants so that SUCCESS takes ordinal 0 and FAILURE takes 1 while the
   * class initializes.
   */
  private static int nextOrdinal = 0;

  private final String name;
  private final int ordinal = nextOrdinal++;

  private ProcessingStatus (String name) {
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
    // Sorts by declaration order, so SUCCESS compared with FAILURE yields 0 - 1 = -1.
    return ordinal - ((ProcessingStatus)object).ordinal;
  }

  // End of Internal


  
   public static final ProcessingStatus SUCCESS = new ProcessingStatus ("Success");
  
   public static final ProcessingStatus FAILURE = new ProcessingStatus ("Failure");
  
  /**
   * Null, so getDefault yields no default status.
   */
  public static final ProcessingStatus DEFAULT = null;

  /**
   * The order here has to match declaration order, since readResolve indexes this array with an
   * ordinal.
   */
  private static final ProcessingStatus[] VALS = {
               SUCCESS,
               FAILURE,
      };

  /**
   * Called by Java serialization after reading, so a read-back FAILURE (ordinal 1) is replaced by
   * VALS[1] and identity checks keep working.
   */
  private Object readResolve () throws ObjectStreamException {
    return VALS[ordinal];
  }

  /**
   * Compares names exactly and with case, so "success" is rejected; a missing or null name throws
   * ClassNotFoundException.
   */
  public static ProcessingStatus forName (String name) throws ClassNotFoundException {
    for (int i=0; i<VALS.length; i++) {
      if (VALS[i].name.equals(name)) return VALS[i];
    }
    throw new ClassNotFoundException ("Invalid ProcessingStatus name: '" + name + "'");
  }

  public ProcessingStatus create (String name) throws ClassNotFoundException {
    return forName (name);
  }

  public void reload() {
    // Nothing to do here.
    // These constants are immutable, so no reloading necessary.
  }

  public List getAll () {
    // A fixed-size list backed directly by VALS.
    return Arrays.asList (VALS);
  }

  
  /**
   * Returns the shared array, not a copy.
   */
  public static ProcessingStatus[] all() { return VALS; }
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
