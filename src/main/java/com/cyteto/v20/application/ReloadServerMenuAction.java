/*
 * Menu action that passes its application to the standard reload-server action.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.action.standards.StandardActions;

public class ReloadServerMenuAction extends GeneralAction
{


  @Override
  public void perform( Object source )
  {
    StandardActions.RELOAD_SERVER_ACTION.perform( application );
  }

  
}
