/*
 * Wraps mail-API failures as application exceptions that carry a localized message. The
 * MessagingException constructor picks a text by testing the exception's concrete subtype, with
 * one branch per subtype, and passes the original message as the $0 argument. The other
 * constructors either pass on a message chosen by the caller or set none here.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizedString;

import javax.mail.AuthenticationFailedException;
import javax.mail.FolderClosedException;
import javax.mail.FolderNotFoundException;
import javax.mail.IllegalWriteException;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.StoreClosedException;
import javax.mail.internet.ParseException;
import javax.mail.search.SearchException;

/**
* Wrapper of javax.mail.MessagingException with a localized message
*/

public class EMailException extends BaseException {
   
   public EMailException(MessagingException ex) {
      super(ex);

      // Runs after super(ex), so the subtype-specific text is what remains in the inherited
      // localizedMessage field.
      localizedMessage = translate(ex);
   }


   /**
    * No translation is done for other exceptions, so the localized message is whatever the super
    * constructor sets.
    */
   public EMailException(Exception ex) {
      super(ex);
   }


   /**
    * Skips translation and keeps the caller's message.
    */
   public EMailException(MessagingException ex, LocalizedString message) {
      super(ex, message);
   }


   /**
    * Tests subtypes in order and returns on the first match. Any MessagingException not listed,
    * including the base class itself, reaches the "Unspecified error" branch. Every text is in the
    * "Mail" group and takes ex.getMessage() as $0. For example, a SendFailedException with message
    * "Invalid Addresses" gives "MailServer: Send failed ($0)" with $0 = "Invalid Addresses".
    */
   private LocalizedString translate(MessagingException ex) {
      if (ex instanceof AuthenticationFailedException) {
         return new LocalizedString("Mail", "MailServer: Authentication failed ($0)", ex.getMessage());
      }
      else if (ex instanceof FolderClosedException) {
         return new LocalizedString("Mail", "MailServer: Folder closed ($0)", ex.getMessage());      
      }
      else if (ex instanceof FolderNotFoundException) {
         return new LocalizedString("Mail", "MailServer: Folder not found ($0)", ex.getMessage());      
      }
      else if (ex instanceof IllegalWriteException) {
         return new LocalizedString("Mail", "MailServer: Illegal write ($0)", ex.getMessage());      
      }
      else if (ex instanceof MessageRemovedException) {
         return new LocalizedString("Mail", "MailServer: Message removed ($0)", ex.getMessage());      
      }
      else if (ex instanceof MethodNotSupportedException) {
         return new LocalizedString("Mail", "MailServer: Method not supported ($0)", ex.getMessage());      
      }
      else if (ex instanceof NoSuchProviderException) {
         return new LocalizedString("Mail", "MailServer: No such provider ($0)", ex.getMessage());      
      }
      else if (ex instanceof ParseException) {
         return new LocalizedString("Mail", "MailServer: Parse exception ($0)", ex.getMessage());      
      }
      else if (ex instanceof SearchException) {
         return new LocalizedString("Mail", "MailServer: Search exception ($0)", ex.getMessage());      
      }
      else if (ex instanceof SendFailedException) {
         return new LocalizedString("Mail", "MailServer: Send failed ($0)", ex.getMessage());
      }
      else if (ex instanceof StoreClosedException) {
         return new LocalizedString("Mail", "MailServer: Store closed ($0)", ex.getMessage());
      }
      else {
         return new LocalizedString("Mail", "MailServer: Unspecified error ($0)", ex.getMessage());
      }
   }
   
}
