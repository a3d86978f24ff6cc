/*
 * Wraps a bean in a FilterBean with one shared filter that hides the "class" and "metaClass"
 * properties.
 */
package com.cyteto.v20.bean.util;

import com.cyteto.v20.bean.FilterBean;

public class RemoveTheClassField extends FilterBean {

  public static final Filter REMOVE_CLASS_FIELD_FILTER
      = new Filter( "class", "metaClass" );

  public RemoveTheClassField( Object bean ) {

    super( bean, REMOVE_CLASS_FIELD_FILTER );

  }

}
