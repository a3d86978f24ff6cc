/*
 * Includes the value currently opened in the application into the include target of the active
 * multi select pane. It then hides the pane unless the target allows several includes. Nothing
 * happens when the multi select has no include target.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;

public class IncludeCurrentValueAction extends ViewAction {

   @Override
   public void perform() {

      ServletApplication application = (ServletApplication)view.getApplication();
      
      MultiSelectPane multiSelectPane = application.getMultiSelectPane();
      IncludeTarget includeTarget = multiSelectPane.getMultiSelect().getIncludeTarget();
      
      if ( includeTarget != null ) {

         CurrentlyOpenedEntry currentlyOpenedListEntry = application.getComponentOfType( CurrentlyOpenedEntry.class );
         
         Value value = currentlyOpenedListEntry.getCurrentlyOpenedValue();
   
         // With no opened value nothing is included, but the pane may still be hidden below.
         if ( value != null ) {
            includeTarget.include( value );
         };
   
         if ( ! includeTarget.allowMultipleIncludes() ) {
            multiSelectPane.hide();
         }
   
      }

   }

}
