/*
 * Checked error for office operations; constructors that take a message wrap it in a localized
 * string tagged "OpenOffice".
 */
package com.cyteto.v20.openoffice;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class OOException extends BaseException {

  private static final long serialVersionUID = 1L;

  public OOException( String message ) {
    // No cause is attached, but the message still goes through the localized-string constructor.
    this( null, message );
  }

  public OOException( Exception ex ) {
    super( ex );
  }

  public OOException( Exception ex, String message ) {
    super( ex, new LocalizedString("OpenOffice", message) );
  }

}
