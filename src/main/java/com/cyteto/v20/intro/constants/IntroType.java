/*
 * A fixed set of intro kinds built as static instances, each numbered from a shared counter, so
 * lookup, ordering and serialization all go through that number and the VALS array. The same class
 * also serves as a ProgrammingConstants collection: the public constructor builds an unnamed
 * instance whose only job is to publish every constant's name into a server collection. Name
 * lookup walks VALS. Deserialization swaps the read object back for the constant with the same
 * ordinal.
 */
package com.cyteto.v20.intro.constants;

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

public class IntroType implements
          Comparable,
          Serializable,
          ProgrammingConstants {

  public final static String COLLECTION_NAME = "IntroType";

  /**
   * Publishes the names of all constants, in VALS order, into the "IntroType" server collection;
   * the instance itself has no name.
   */
  public IntroType( ServerCollectionManager serverCollectionManager ) {

    this.name = null;

    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );

    // VALS is already filled here because any constructor call first runs the class's static
    // initialization.
    for ( Iterator i = getAll().iterator(); i.hasNext(); ) {
      IntroType action = (IntroType) i.next();
      collection.add( Value.create( action.getName() ) );
    }

  }

  public String getCollectionName() {
    return COLLECTION_NAME;
  }

  private static int nextOrdinal = 0;
  /**
   * Taken from the shared counter at construction, so the constants get 0 for CLASSIC up to 10 for
   * MY9 in declaration order.
   */
  private final int ordinal = nextOrdinal++;
  private final String name;

  private IntroType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return getName();
  }

  public int compareTo(Object object) {
    // Ordinals are small, so the difference cannot overflow; MY2 (3) against MODULES (1) gives 2.
    // A non-IntroType argument throws ClassCastException.
    return ordinal - ((IntroType)object).ordinal;
  }

  public final static IntroType CLASSIC = new IntroType("CLASSIC");
  public final static IntroType MODULES = new IntroType("MODULES");

  public final static IntroType MY = new IntroType("MY");
  public final static IntroType MY2 = new IntroType("MY2");
  public final static IntroType MY3 = new IntroType("MY3");
  public final static IntroType MY4 = new IntroType("MY4");
  public final static IntroType MY5 = new IntroType("MY5");
  public final static IntroType MY6 = new IntroType("MY6");
  public final static IntroType MY7 = new IntroType("MY7");
  public final static IntroType MY8 = new IntroType("MY8");
  public final static IntroType MY9 = new IntroType("MY9");

  /**
   * An alias of CLASSIC, not a new instance, so it takes no ordinal.
   */
  public final static IntroType DEFAULT = CLASSIC;

  /**
   * Order must match creation order, since readResolve indexes this array by ordinal.
   */
  private final static IntroType[] VALS = { CLASSIC, MODULES, MY, MY2, MY3, MY4, MY5, MY6, MY7, MY8, MY9 };

  /**
   * Keeps one instance per kind after deserialization, so identity comparisons still hold; a read
   * MY2 with ordinal 3 becomes VALS[3].
   */
  private Object readResolve() throws ObjectStreamException {
    return VALS[ordinal];
  }

  /**
   * Case-sensitive exact match. A null name matches nothing and ends in the exception with 'null'
   * in its message.
   */
  public static IntroType forName(String name) throws ClassNotFoundException {
    for (int i = 0; i < VALS.length; i++) {
      if (VALS[i].name.equals(name)) {
        return VALS[i];
      }
    }
    throw new ClassNotFoundException("Invalid IntroType name: '" + name + "'");
  }
  
  public IntroType create( String name ) throws ClassNotFoundException {
    return forName( name );
  }
  
  @Override
  public void reload() {
  }
  
  @Override
  public List getAll() {
    return Arrays.asList( VALS );
  }
  
  /**
   * Returns the backing array itself, so a write into it changes what forName and readResolve
   * return.
   */
  public static IntroType[] all() {
    return VALS;
  }
  
  @Override
  public ProgrammingConstants getDefault() {
    return DEFAULT;
  }
  
  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  public int getOrder() {
    return Integer.MIN_VALUE; 
  }

}
