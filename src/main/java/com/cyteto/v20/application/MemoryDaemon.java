/*
 * An empty class, with no fields, methods or constructors of its own.
 */
package com.cyteto.v20.application;

public class MemoryDaemon
  {
  
  }
