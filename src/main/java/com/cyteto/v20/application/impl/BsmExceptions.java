package com.cyteto.v20.application.impl;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;

/**
 * Shared accessors for exceptions that carry a localizable message and may wrap other exceptions.
 */
public interface BsmExceptions
{

   Throwable getRootCause();

   /**
    * If a BsmExcption is nested in another BsmException, then only
    * the most inner one can contain the original throwable
    */
   public Throwable getOriginalException();

   /**
    * Text depends on the given translator, unlike the no-argument form.
    */
   public String getLocalizedMessage( Translator translator );

   public LocalizeableObject getMessageObject();

   public String toString( Translator translator );

}
