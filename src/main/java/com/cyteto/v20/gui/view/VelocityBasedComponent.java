/*
 * View component contract whose implementations report a template name.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.ViewComponent;

public interface VelocityBasedComponent extends ViewComponent {
  
  
  String getTemplateName();
  
  
}
