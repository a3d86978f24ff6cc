package com.cyteto.v20.gui.constants;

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
 * Type-safe constant class: instances exist only as the static fields below, and deserialization
 * maps back to them through the ordinal.
 */
public class ViewCallbackType implements Comparable, Serializable, ProgrammingConstants {

  // --- ProgrammingContants --------------------------------------------------

  /**
   * The name of the collection to manage these instances.
   * <b>Do not modify!</b>
   */
  final public static String COLLECTION_NAME = "ViewCallbackType";


  /**
   * Synchronizes the collection named
   * <tt>ViewCallbackType</tt> with this class.
   * <b>Do not modify!</b>
   */
  public ViewCallbackType( ServerCollectionManager serverCollectionManager ) {

    // This public constructor exists only to fill the collection; the instance it builds has a
    // null name and is not one of the constants.
    name = null;

    ReloadableCollection collection
      = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );

    // Initialize collection

    for( Iterator i = getAll().iterator(); i.hasNext(); ) {
      // getAll() reads VALS, which static initialization has already filled before any instance is
      // built through this constructor.
      ViewCallbackType programmedEntry = (ViewCallbackType) i.next();
      collection.add( Value.create( programmedEntry.getName() ) );
    }

  }


  @Override
  public String getCollectionName() {
    return COLLECTION_NAME;
  }

  private static int nextOrdinal = 0;

  /**
   * Ordinals are handed out in the order instances are created: the three constants get 0, 1 and
   * 2, matching their positions in VALS. Any instance built through the public constructor also
   * takes a number, so those come later.
   */
  final private int ordinal = nextOrdinal++;

  // Implementation /////////////////////////////////////////////////

  private final String name;

  private ViewCallbackType( String name ) {
    this.name = name;
  }

  /**
   * Get the name of this value.
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Resolves a deserialized instance to the matching constant.
   */
  private Object readResolve() throws ObjectStreamException {
    // Returns the shared constant for the stored ordinal, so a deserialized copy is identical to
    // the constant and == comparisons keep working.
    return VALS[ordinal];
  }


  /**
   * Gets the instance for the given name.
   */
  public static ViewCallbackType forName( String name ) throws ClassNotFoundException {
    for( int i = 0; i < VALS.length; i++ ) {
      // Compares exactly and case-sensitively; a null name throws ClassNotFoundException because
      // no constant's name matches it.
      if( VALS[i].name.equals( name ) ) return VALS[i];
    }
    throw new ClassNotFoundException( "Invalid ViewCallbackType name: '" + name + "'" );
  }


  public ViewCallbackType create( String name ) throws ClassNotFoundException {
    return forName( name );
  }


  @Override
  public void reload() {

    // Intentionally left blank.
  }


  /**
   * Gets all instances as a list.
   */
  @Override
  public List getAll() {
    return Arrays.asList( VALS );
  }


  /**
   * Gets all instances.
   */
  public static ViewCallbackType[] all() {
    return VALS;
  }

  /**
   * Object API.
   */
  @Override
  public String toString() {
    return getName();
  }


  @Override
  public int compareTo( Object o ) {
    // Sorts in declaration order; subtraction cannot overflow because ordinals are small
    // non-negative counters.
    return ordinal - ((ViewCallbackType) o).ordinal;
  }


  /**
   * These must stay declared before VALS, otherwise VALS would capture null entries during static
   * initialization.
   */
  public static final ViewCallbackType
    AFTER_INSERT = new ViewCallbackType("AFTER_INSERT"),
    AFTER_UPDATE = new ViewCallbackType("AFTER_UPDATE"),
    AFTER_DELETE = new ViewCallbackType("AFTER_DELETE");

  /**
   * There is no default callback type, so getDefault() returns null.
   */
  public static final ViewCallbackType DEFAULT = null;

  private static final ViewCallbackType[] VALS = {
    AFTER_INSERT,
    AFTER_UPDATE,
    AFTER_DELETE
  };

  @Override
  public ProgrammingConstants getDefault() {
    return DEFAULT;
  }

  @Override
  public void start() {
    // Intentionally left blank.
  }

  @Override
  public void stop() {
    // Intentionally left blank.
  }


  public int getOrder() {
    return( Integer.MIN_VALUE );
  }

}
