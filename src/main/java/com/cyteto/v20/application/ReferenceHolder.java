/*
 * Holds one arbitrary object in a single shared instance reached through the static instance
 * field.
 */
package com.cyteto.v20.application;

public class ReferenceHolder
{
  
  private Object reference;
  
  public static ReferenceHolder instance = new ReferenceHolder();
  
  private ReferenceHolder()
  {
  }

  public Object getReference()
  {
    return reference;
  }

  public void setReference( Object reference )
  {
    this.reference = reference;
  }
  
}
