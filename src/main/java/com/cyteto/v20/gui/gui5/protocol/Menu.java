package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.InheritFields;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu.
 * 
 */
@InheritFields
public class Menu extends Action
{


  /**
   * Items mix menus, actions, fields and the "-" separator string.
   */
  @FieldName( "items" )
  private List< Object > items = new ArrayList<>();


  /**
   * Adds a submenu.
   * 
   * @return The added menu.
   */
  public Menu addMenu()
  {

    Menu menu = new Menu();

    items.add( menu );

    return menu;
  }


  /**
   * Adds a menu separator.
   */
  public void addSeparator()
  {
    items.add( "-" );
  }


  /**
   * Adds an action to the menu.
   * 
   * @param action The action.
   */
  public void addAction( Action action )
  {
    items.add( action );
  }
  
  
  public void addField( com.cyteto.v20.gui.gui5.protocol.Field field )
  {
    items.add( field );
  }



  /**
   * Counts separators too.
   */
  public int size()
  {
    return items.size();
  }


}
