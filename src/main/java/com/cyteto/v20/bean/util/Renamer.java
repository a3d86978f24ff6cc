package com.cyteto.v20.bean.util;

import com.cyteto.v20.J;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a bidirectional one-to-one mapping between internal and external names.
 */
public class Renamer {

  /** Map that maps External --> Internal names. */
  private Map<String, String> e2i;

  /** Map that maps Internal --> External names. */
  private Map<String, String> i2e;

  /** The constructor. The maps are created blank. */
  public Renamer() {

    this.e2i = new HashMap<String, String>();
    this.i2e = new HashMap<String, String>();

  }

  public Renamer( Renamer original ) {

    // The maps are swapped and shared, not copied. The result is a live reverse view, and calling
    // rename on either object changes both.
    this.e2i = original.i2e;
    this.i2e = original.e2i;

  }

  /** This method adds a new rename pair.
   *
   * @param internalName The internally used name.
   * @param externalName The externally used name.
   *
   * @throws RuntimeException Thrown, if the internal or external name is
   *                          already mapped to another external or internal
   *                          name, respectively. */
  public void rename( String internalName, String externalName ) {

    // Adding the same pair again is allowed, but a conflicting pair throws before either map is
    // changed, so both maps stay consistent.
    if ( this.i2e.containsKey( internalName )
        && !J.equal( this.i2e.get( internalName ), externalName ) ) {
      throw new RuntimeException( "Internal key " + internalName
          + " is mapped twice with different external keys." );
    }

    if ( this.e2i.containsKey( externalName )
        && !J.equal( this.e2i.get( externalName ), internalName ) ) {
      throw new RuntimeException( "External key " + externalName
          + " is mapped twice with different internal keys." );
    }

    this.e2i.put( externalName, internalName );
    this.i2e.put( internalName, externalName );

  }

  /** This method returns the internal name of a given external name.
   *
   * @param key The external name of interest.
   *
   * @return For internal key names, this method returns null! For external key
   *         names, this method returns the corresponding internal name. If the
   *         key is not mapped at all, this method returns the input value. */
  public String e2i( String key ) {

    if ( this.e2i.containsKey( key ) ) {
      return this.e2i.get( key );
    } else if ( this.i2e.containsKey( key ) ) {
      // A name that is only mapped on the other side returns null. This stops an internal name
      // from passing through unchanged as if it were external. For example, after rename("a","b"),
      // e2i("a") is null and e2i("c") is "c".
      return null;
    } else {
      return key;
    }

  }

  /** This method returns the external name of a given internal name.
   *
   * @param key The internal name of interest.
   *
   * @return For external key names, this method returns null! For internal key
   *         names, this method returns the corresponding external name. If the
   *         key is not mapped at all, this method returns the input value. */
  public String i2e( String key ) {

    if ( this.i2e.containsKey( key ) ) {
      return this.i2e.get( key );
    } else if ( this.e2i.containsKey( key ) ) {
      return null;
    } else {
      return key;
    }

  }

  public boolean isEmpty() {

    // Both maps always hold the same number of pairs, so checking one of them is enough.
    return this.e2i.isEmpty();

  }

  @Override
  public String toString() {

    return isEmpty() ? "none" : this.i2e.toString();

  }

  /** This method returns the reverse of this Renamer. Reverse means, that the
   * original Renamer is used, but i2e and e2i maps are swapped. It is a view
   * copy, i.e. changes actively reflect all changes to the original Renamer. */
  public Renamer reverse() {

    return new Renamer( this );

  }

}
