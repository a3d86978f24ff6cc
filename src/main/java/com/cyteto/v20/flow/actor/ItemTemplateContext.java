package com.cyteto.v20.flow.actor;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A Velocity context that represents a DataItem.
 *
 * @see DataItem
 */
public class ItemTemplateContext implements TemplateContext {


  private DataItem item;


  public ItemTemplateContext( DataItem item ) {
    this.item = item;
  }

  /**
   * Stores nothing, returns the value unchanged.
   */
  public Object put( String key, Object value ) {
    return value;
  }

  /**
   * Returns the value.
   */
  public Object get( String key ) {
    if ( key.equals( "item" )) return item;
    return item.get( key );
  }

  /**
   * Returns whether the key exists.
   */
  public boolean containsKey( Object key ) {
    if ( key.equals( "item" )) return true;
    return item.has( "" + key );
  }

  /**
   * Returns all keys.
   */
  public Object[] getKeys() {
    Collection<String> names =
      CollectionUtils.add( new ArrayList<String>(), item.getNames() );
    names.add( "item" );
    return names.toArray( new Object[names.size()] );
  }

  /**
   * Dummy method.
   */
  public Object remove( Object key ) {
return null;
  }


}
