/*
 * Contract for page elements that carry an id and process their own request parameters, whose
 * names begin with ID_PREFIX.
 */
package com.cyteto.v20.gui.cgi;

public interface InteractiveTag {
  
  public static final String ID_PREFIX = "Id_";
  public static final String TYPE_SUFFIX_FIELD = "FIELD";
  public static final String TYPE_SUFFIX_BUTTON = "BUTTON";
  
  String getId();
  void setId( String id );
  void handle( Request request );
  
}
