/*
 * Declares an empty class with no fields or methods.
 */
package com.cyteto.v20.application;

public class BasicTimeServer {
  
}
