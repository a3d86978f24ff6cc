package com.cyteto.v20.gui.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Text4000;

/**
 * A GuiAction is the object stored by the GuiHistory. In general a GuiAction results in a GUI change. Depending on the
 * concrete GuiAction, this can correspond to a menu action in a wider sense (a menu is a GUI component) or to an
 * opened document.
 */
public interface GuiAction {

  /**
   * Caption shown for this entry in the history.
   */
  public LocalizedString getCaption ();
  
  public String getIcon ();
  
  /**
   * Carries out the action against the given application.
   */
  public void perform ( Application application ) throws Exception;
  
  /**
   * Converts the GuiAction to a Text4000.
   */
  public Text4000 persist ();
  
  /**
   * Tells whether this GuiAction can unpersist (convert) the data.
   */
  public boolean unpersistable ( StringBuffer data );
  
  /**
   * Converts the data from the Text4000 back into a GuiAction. This will only be called, when unpersistable() returned
   * true.
   */
  public GuiAction unpersist ( Application application, StringBuffer data ) throws Exception;
  
  /**
   * Tells whether this GuiAction can be performed or not.
   */
  public boolean getEnabled ();
  
  
}
