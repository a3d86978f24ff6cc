/*
 * Wraps a FieldSet so that its JSON form is a one-element array holding the FieldSet's JSON, not
 * the object itself.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.Pojos;

public class NestedFieldSet implements CanCreateJSON
{

  
  private FieldSet inner;
  
  
  public NestedFieldSet( FieldSet inner )
  {
    this.inner = inner;
  }
  
  
  @Override
  public JSONEntity createJSON()
  {
    JSONArray array = new JSONArray();
    array.put( Pojos.createJson( inner ) );
    return array;
  }
  
  

}
