package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.html.Pane;

public interface Tag extends Pane {
  
  
  /**
   * Returns the application the tag is used in.
   */
  WebBasedApplication getApplication();

  
  View getView();

  
  void showDialog ( ViewDialog caller );

  
}
