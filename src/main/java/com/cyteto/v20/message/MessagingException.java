/*
 * Failure of a message queue operation. The constructors that take no message fall back to a
 * localized Error caption with a generic transmission text, and the others take a root cause, a
 * message or both.
 */
package com.cyteto.v20.message;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class MessagingException extends BaseException {

  private static final long serialVersionUID = 1L;
  
  
  
  public MessagingException() {
    super( new LocalizedString( "Error", "Message transmission problem" ) );
  }
  
  
  
  public MessagingException( LocalizedString message ) {
    super( message );
  }
  
  
  
  public MessagingException( Throwable rootCause ) {
    super( rootCause, new LocalizedString( "Error", "Message transmission problem" ) );
  }

  
  
  public MessagingException( Throwable rootCause, LocalizedString message ) {
    super( rootCause, message );
  }


}
