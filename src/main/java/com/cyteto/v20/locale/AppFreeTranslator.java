package com.cyteto.v20.locale;

/**
 * This is an interface for collecting the translation methods, separated
 * from all application internals such as sessions or the server.
 */
public interface AppFreeTranslator extends Translator {

}
