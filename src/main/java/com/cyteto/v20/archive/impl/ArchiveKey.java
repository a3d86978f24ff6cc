/*
 * Builds the sort key for one archived document from its Attic_Deleted, Attic_Millis,
 * Attic_SubTransaction and Attic_Order fields, which recreateAll uses as keys of a reverse-ordered
 * map when walking a batch.
 */
package com.cyteto.v20.archive.impl;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

public class ArchiveKey extends SimpleCompoundComparable {

  private static final long serialVersionUID = 1L;

  public ArchiveKey( DateTime deleted, int millis, int subTransaction, int order ) {
    super( deleted, millis, subTransaction, order );
  }

  public ArchiveKey( ArchiveDocument doc ) {
    this( doc.dateTimeValue( "Attic_Deleted" ), doc.intValue( "Attic_Millis" ), doc.intValue( "Attic_SubTransaction" ), doc.intValue( "Attic_Order" ) );
  }
}
