/*
 * Supplies default query input as strings and application values as Value objects.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.document.Value;

import java.util.Map;

public interface QueryDefaultInputCreator
{

  
  public abstract Map<String,String> createDefaultInput();
  
  public abstract Map<String,Value> getApplicationValues();
  

}
