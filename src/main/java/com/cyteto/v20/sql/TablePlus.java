/*
 * A DdlUtils Table that also carries name/value creation parameters. StructureService.createTables
 * passes each of them to CreationParameters for this table when the table is created.
 */
package com.cyteto.v20.sql;

import java.util.HashMap;
import java.util.Map;

import org.apache.ddlutils.model.Table;

/**
 * An extended table that carries additional
 * creation parameters.
 */
public class TablePlus extends Table
{
  private static final long serialVersionUID = 1L;
  private Map<String,String> creationParams = new HashMap<String,String>();
  
  
  public Map<String,String> getCreationParams()
  { 
    return creationParams;
  }
  
  
  public void setCreationParam( String name, String value )
  { 
    creationParams.put( name, value );
  }
}
