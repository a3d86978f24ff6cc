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
 * Typesafe enumeration of notification channels. Identity comparison (==) is valid because
 * readResolve maps deserialized copies back to the shared constants.
 */
public class NotificationType implements Comparable, Serializable, ProgrammingConstants  {

  public static final String COLLECTION_NAME = "NotificationType";
  
  private final String name;
  
  public NotificationType( ServerCollectionManager cm ) {
    name = null;
    
    // Registers every constant name, in VALS order, as a collection under COLLECTION_NAME. This
    // instance has no name of its own.
    ReloadableCollection c = new SimpleServerCollection( cm, COLLECTION_NAME );    
    for( Iterator i = getAll().iterator(); i.hasNext(); ) {
      c.add( Value.create( ( (NotificationType) i.next() ).getName() ) );
    }

  }

  public String getCollectionName() {
    return COLLECTION_NAME;
  }


  private static int nextOrdinal = 0;
  /**
   * Assigned in declaration order during class initialization, so NONE=0, INTERNAL_MAIL=1,
   * EXTERNAL_MAIL=2, ALL=3. Both readResolve and compareTo rely on these values.
   */
  private final int ordinal = NotificationType.nextOrdinal++;
  
  private NotificationType( String _name ) {
    name = _name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return getName();
  }

  public int compareTo( Object x ) {
    // Orders by declaration position. The subtraction cannot overflow because ordinals are small
    // and non-negative.
    return ordinal - ( (NotificationType) x ).ordinal;
  }

  public final static NotificationType NONE       = new NotificationType( "None" );
  public final static NotificationType INTERNAL_MAIL = new NotificationType( "InternalMail" );
  public final static NotificationType EXTERNAL_MAIL = new NotificationType( "ExternalMail" );
  public final static NotificationType ALL            = new NotificationType( "All" );

  public final static NotificationType DEFAULT = NONE;

  /**
   * Must list the constants in the same order they are declared, because readResolve uses
   * VALS[ordinal]. Reordering either list makes deserialization return the wrong constant.
   */
  private final static NotificationType[] VALS = {
          NONE, INTERNAL_MAIL, EXTERNAL_MAIL, ALL };

  private Object readResolve() throws ObjectStreamException {
    // Replaces a deserialized copy with the canonical instance, keeping == checks such as
    // isInternal correct.
    return VALS[ordinal];
  }

  /**
   * Converts a String into ordinal value. The parameter 'name' must
   * exactly match a NotificationType value name.
   *
   * @param name
   * @return Ordinal value.
   * @exception ClassNotFoundException The value is invalid, aka no valid ordinal value could be found.
   */
  public static NotificationType forName( String name ) throws ClassNotFoundException {
    for( int i = 0; i < VALS.length; i++ ) {

      // A null name never matches, since every constant has a non-null name, so null ends in the
      // exception below.
      if( VALS[i].name.equals( name ) ) {
        return VALS[i];
      }

    }

    throw new ClassNotFoundException( "Invalid NotificationType name: '" + name + "'" );
  }

  /**
   * Converts a String into ordinal value. Same as {@link #forName(String)}.
   *
   * @param name
   * @return Ordinal value.
   * @exception ClassNotFoundException The value is invalid, aka no valid ordinal value could be found.
   */
  public NotificationType create( String name ) throws ClassNotFoundException {
    return forName( name );
  }

  public void reload() {
    // no implementation
  }

  public List getAll() {
    return Arrays.asList( VALS );
  }

  public static NotificationType[] all() {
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
    // Integer.MIN_VALUE makes this collection sort ahead of any other order value.
    return Integer.MIN_VALUE;
  }


  public static boolean isInternal( NotificationType notification ) {
    // ALL counts as internal too. NONE is neither internal nor external.
    return notification == INTERNAL_MAIL || notification == ALL;
  }


  public static boolean isExternal( NotificationType notification ) {
    // ALL counts as external too, so a value can be both internal and external.
    return notification == EXTERNAL_MAIL || notification == ALL;
  }

}
