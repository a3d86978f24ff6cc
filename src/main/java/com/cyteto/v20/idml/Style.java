/*
 * Holds an enum of text style kinds, including a default one.
 */
package com.cyteto.v20.idml;

public class Style {

   public enum Type {

      DEFAULT,
      BOLD,
      ITALIC,
      UNDERLINE

   }

}
