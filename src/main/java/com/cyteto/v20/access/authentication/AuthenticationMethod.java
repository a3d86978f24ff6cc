/*
 * Type-safe, serializable enumeration of the seven authentication methods a plugin config may
 * name, looked up by name through forName. Each instance gets an ordinal from a static counter;
 * that ordinal drives compareTo, and readResolve uses it to map deserialized copies back to the
 * shared constants so identity checks keep working. The public constructor publishes every method
 * name to a server collection.
 */
package com.cyteto.v20.access.authentication;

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

// Serializable, type safe enumeration of authentication methods
public class AuthenticationMethod implements Comparable, Serializable, ProgrammingConstants {

  public static final String COLLECTION_NAME = "AuthenticationMethod";

  private final String name;

  // Registers the names of all methods in a server collection
  public AuthenticationMethod(ServerCollectionManager serverCollectionManager) {
    // An instance made this way has no method name, so getName and toString return null for it.
    name = null;
    ReloadableCollection collection = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);
    for(Iterator i = getAll().iterator(); i.hasNext();) {
      collection.add(Value.create(((AuthenticationMethod)i.next()).getName()));
    }
  }

  @Override public String getCollectionName() { return COLLECTION_NAME; }

  /**
   * Declared before the constants so the counter is still 0 when they are created, giving
   * LOGIN_PASSWORD 0 through CAS 6, matching their positions in VALS.
   */
  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  private AuthenticationMethod(String aName) {
    name = aName;
  }

  @Override public String getName() { return name; }

  @Override public String toString() { return getName(); }

  /**
   * SAVE_LOGIN (1) against TICKET (4) gives -3, so SAVE_LOGIN sorts first.
   */
  @Override public int compareTo(Object o) { return this.ordinal - ((AuthenticationMethod)o).ordinal; }

  public static final AuthenticationMethod LOGIN_PASSWORD = new AuthenticationMethod("LoginPassword");
  public static final AuthenticationMethod SAVE_LOGIN = new AuthenticationMethod("SaveLogin");
  public static final AuthenticationMethod NETWEAVER = new AuthenticationMethod("Netweaver");
  public static final AuthenticationMethod STANDARD_LDAP = new AuthenticationMethod("StandardLdap");
  public static final AuthenticationMethod TICKET = new AuthenticationMethod("Ticket");
  public static final AuthenticationMethod SPNEGO = new AuthenticationMethod("Spnego");
  public static final AuthenticationMethod CAS = new AuthenticationMethod("CAS");

  public static final AuthenticationMethod DEFAULT = AuthenticationMethod.LOGIN_PASSWORD;

  private static final AuthenticationMethod[] VALS = {
	AuthenticationMethod.LOGIN_PASSWORD,
	AuthenticationMethod.SAVE_LOGIN,
	AuthenticationMethod.NETWEAVER,
	AuthenticationMethod.STANDARD_LDAP,
	AuthenticationMethod.TICKET,
	AuthenticationMethod.SPNEGO,
	AuthenticationMethod.CAS
  };

  /**
   * A deserialized TICKET (ordinal 4) resolves to VALS[4], the shared TICKET constant, so ==
   * comparisons still hold.
   */
  private Object readResolve() throws ObjectStreamException { return VALS[ordinal]; }

  public static AuthenticationMethod forName(String name) throws ClassNotFoundException {
    // The match is exact and case-sensitive: "Ticket" returns TICKET, while "ticket" or null ends
    // in the exception.
    for(int i=0;i<VALS.length;i++) if(VALS[i].name.equals(name)) return VALS[i];
    throw new ClassNotFoundException("Invalid AuthenticationMethod name: '" + name + "'");
  }

  public AuthenticationMethod create(String name) throws ClassNotFoundException { return forName(name); }

  @Override public void reload() { }

  /**
   * Fixed-size list view backed by VALS, in ordinal order.
   */
  @Override public List getAll() { return Arrays.asList(VALS); }

  public static AuthenticationMethod[] all() { return VALS; }

  @Override public ProgrammingConstants getDefault() { return DEFAULT; }

  @Override public void start() { }

  @Override public void stop() { }

  public int getOrder() { return Integer.MIN_VALUE; }

} // AuthenticationMethod
