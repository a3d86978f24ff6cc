/*
 * Declares an empty marker interface with no methods or constants.
 */
package com.cyteto.v20.application;

public interface TimeServer {}
