package com.cyteto.v20.document;

import com.cyteto.v20.locale.Translator;

/**
 * Raw value converter. Instances of this interface are used for parsing and
 * formatting values respectively to and from character data.
 */
public interface ValueFormat {
  /**
   * Turns a value into display text, localized through the translator.
   */
  public String format( Translator translator,
    Value value );

  public Value parse( Translator translator,
    String input, int gridRow );

  /**
   * Tells whether document links should be shown with their document type.
   */
  public boolean showDocumentTypes();
}
