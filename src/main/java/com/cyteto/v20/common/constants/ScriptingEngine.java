package com.cyteto.v20.common.constants;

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

/**
 * Typesafe enumeration of script engine names. The names are lowercase, and forName matches them
 * case-sensitively.
 */
public class ScriptingEngine implements Comparable, Serializable, ProgrammingConstants {

  public static final String COLLECTION_NAME = "ScriptingEngine";

  private final String name;

  public ScriptingEngine( ServerCollectionManager cm ) {
    name = null;

    // Publishes the engine names as a collection under COLLECTION_NAME, in VALS order.
    ReloadableCollection c = new SimpleServerCollection( cm, COLLECTION_NAME );
    for( Iterator i = getAll().iterator(); i.hasNext(); ) {
      c.add( Value.create( ( (ScriptingEngine) i.next() ).getName() ) );
    }

  }


  public String getCollectionName() {
    return COLLECTION_NAME;
  }


  private static int nextOrdinal = 0;
  /**
   * Ordinals follow declaration order: BSH=0, JS=1, JAVA=2, GROOVY=3.
   */
  private final int ordinal = ScriptingEngine.nextOrdinal++;

  private ScriptingEngine( String _name ) {
    name = _name;
  }


  public String getName() {
    return name;
  }


  public String toString() {
    return getName();
  }


  public int compareTo( Object x ) {
    return ordinal - ( (ScriptingEngine) x ).ordinal;
  }

  public final static ScriptingEngine BSH     = new ScriptingEngine( "bsh" );
  public final static ScriptingEngine JS      = new ScriptingEngine( "js" );
  public final static ScriptingEngine JAVA    = new ScriptingEngine( "java" );
  public final static ScriptingEngine GROOVY  = new ScriptingEngine( "groovy" );

  /**
   * Callers that do not choose an engine get "bsh".
   */
  public final static ScriptingEngine DEFAULT = BSH;

  /**
   * Must keep declaration order, because readResolve returns VALS[ordinal].
   */
  private final static ScriptingEngine[] VALS = {BSH, JS, JAVA, GROOVY};

  private Object readResolve() throws ObjectStreamException {
    // Restores the canonical instance after deserialization so that == comparisons keep working.
    return VALS[ordinal];
  }


  /**
   * Converts a String into ordinal value. The parameter 'name' must
   * exactly match a ScriptingEngine value name.
   *
   * @param name
   * @return Ordinal value.
   * @throws ClassNotFoundException The value is invalid, aka no valid ordinal value could be found.
   */
  public static ScriptingEngine forName( String name ) throws ClassNotFoundException {
    for( int i = 0; i < VALS.length; i++ ) {

      // "JS" or "Groovy" do not match, and a null name throws ClassNotFoundException.
      if( VALS[ i ].name.equals( name ) ) {
        return VALS[ i ];
      }

    }

    throw new ClassNotFoundException( "Invalid ScriptingEngine name: '" + name + "'" );
  }


  /**
   * Converts a String into ordinal value. Same as {@link #forName(String)}.
   *
   * @param name
   * @return Ordinal value.
   * @throws ClassNotFoundException The value is invalid, aka no valid ordinal value could be found.
   */
  public ScriptingEngine create( String name ) throws ClassNotFoundException {
    return forName( name );
  }


  public void reload() {
    // no implementation
  }


  public List getAll() {
    return Arrays.asList( VALS );
  }


  public static ScriptingEngine[] all() {
    return VALS;
  }


  public ProgrammingConstants getDefault() {
    return DEFAULT;
  }


  public void start() {
    // no implementation
  }


  public void stop() {
    // no implementation
  }


  public int getOrder() {
    // Integer.MIN_VALUE sorts this collection before all other order values.
    return Integer.MIN_VALUE;
  }
}
