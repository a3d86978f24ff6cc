/*
 * Lists three placeholder kinds: default, HTML and graphic.
 */
package com.cyteto.v20.openoffice.templating;

public enum PlaceHolderType {

  DEFAULT,
  
  HTML,
  
  GRAPHIC;
  
}
