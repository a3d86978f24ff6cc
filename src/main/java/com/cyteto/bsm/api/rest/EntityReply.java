/*
 * Reply holding one entity, or an error with status and message but no entries; access exceptions
 * become ACCESS_DENIED with localized text.
 */
package com.cyteto.bsm.api.rest;

import com.cyteto.v20.bean.BeanAccessException;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;

/**
 * Contains either an error or a single entity.
 */
public class EntityReply<T> extends Reply<T> {


  public EntityReply( Class<?> entryClass, T entity )
  {
    // With no limit (-1), the single add always stores and counts the entity.
    super( entryClass, -1 );
    add( entity );
  }


  public EntityReply( Reply<?> reply )
  {
    super( reply );
  }


  public EntityReply( Exception ex, Translator translator )
  {
    super( new Reply( ex, translator ) );
  }


  public EntityReply( BeanAccessException ex, Translator translator )
  {
    // If createMessage yields null, the exception's own message is used instead.
    super( StatusCode.ACCESS_DENIED, createMessage( ex ) != null ? createMessage( ex ).toString( translator ) : ex.getMessage() );
  }


  /**
   * Starts from the no-access phrase for the named field and appends the message object; without a
   * field, only the message object is returned, possibly null.
   */
  private static LocalizeableObject createMessage( BeanAccessException ex ) {
    if ( ex.getField() != null ) {
      LocalizedString message = Phrase.noAccessTo( Loc.name( ex.getField() ) );
      if ( ex.getMessageObject() != null ) {
        message.append( ex.getMessageObject() );
      }
      return message;
    }
    else {
      return ex.getMessageObject();
    }
  }


  public EntityReply( StatusCode statusCode, String message )
  {
    super( statusCode, message );
  }


  public EntityReply( Class<?> entryClass )
  {
    super( entryClass, -1 );
  }

}
