/*
 * Answers whether a named field may stay empty, using either a view or a plain document. With a
 * view, the first field component under that name decides: empty is allowed only when neither the
 * view's document nor the component marks the field required, and a name with no field component
 * allows empty. Without a view, the document's required flag decides.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.FieldComponent;

public class Gui4ValidationContext implements ValidationContext {

  
  private View view;
  private Document document;
  
  
  public Gui4ValidationContext( View view ) {
    
    this.view = view;
    
  }
  
  
  public Gui4ValidationContext( Document document ) {

    this.document = document;

  }

  
  public boolean getNullAllowed( String name ) {
    
    if( view != null ) {
      
      for( ViewComponent component : view.getForName( name ).values() ) {
        
        if( component instanceof FieldComponent ) {
          
          return !view.getDocument().isRequired( name ) &&
            !((FieldComponent) component).getRequired(); 
          
        }
        
      }
      
      return true;
      
    }
    
    return !document.isRequired( name );
    
  }

  
}
