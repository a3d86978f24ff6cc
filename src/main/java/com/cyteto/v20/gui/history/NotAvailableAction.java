/*
 * Stands in for a stored action whose target can no longer be resolved. It is always disabled, has
 * no icon, does nothing when performed, and persists as its type name with empty content.
 */
package com.cyteto.v20.gui.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

public class NotAvailableAction extends AbstractGuiAction {

  @Override
  protected ActionType getType () {
    return ActionType.NOT_AVAILABLE;
  }

  @Override
  protected String persistContent () {
    return "";
  }

  @Override
  protected AbstractGuiAction unpersistContent ( Application application, String data ) throws Exception {
    // Holds no state, so the parser returns itself.
    return this;
  }

  @Override
  public LocalizedString getCaption () {
    return new LocalizedString( "System", "Not available" );
  }
  
  @Override
  public boolean getEnabled () {
    return false;
  }

  @Override
  public String getIcon () {
    return null;
  }

  @Override
  public void perform ( Application application ) throws Exception {
  }
  
}
