/*
 * Routes multi select pane requests to the pane given at construction, with each act method
 * forwarding to pane operations. Every method name is accepted for handling and none for pre or
 * post handling, and preHandle does nothing. Several actions call ensureVisible after their work
 * so the pane stays open; actClose hides it instead.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractController;

public class MultiSelectController extends AbstractController {

   private MultiSelectPane multiSelectPane;
   
   
   public MultiSelectController( WebBasedApplication application, 
                                 MultiSelectPane multiSelectPane ) {
      super( application, ServletApplication.LATE_PERFORMER );
      this.multiSelectPane = multiSelectPane;
   }
   

   @Override
   public void preHandle() {
   }

   
   
   @Override
   public boolean isHandle( String methodName ) {
      // Returns true for any method name, so no request method is excluded from the main handling
      // step.
      return true;
   }

   
   
   @Override
   public boolean isPostHandle( String methodName ) {
      return false;
   }

   
   
   @Override
   public boolean isPreHandle( String methodName ) {
      return false;
   }
   
   
   
   public void actClose( Request request, String suffix, String value ) throws Exception {
      multiSelectPane.hide();
   }
   
   
   
   public void actAddEntry( Request request, String suffix, String value ) throws Exception {
      multiSelectPane.actAddEntry( request, suffix, value );
   }
   
   
   
   public void actReload( Request request, String suffix, String value ) throws Exception {
      multiSelectPane.reload();
   }
   
   
   
   public void actUserAction( Request request, String suffix, String value ) throws Exception {
      multiSelectPane.performUserAction( request, suffix, value );
      multiSelectPane.ensureVisible();
   }
   
   
   
   /**
    * Unlike the filter and user actions, this does not call ensureVisible afterwards.
    */
   public void actInclude( Request request, String suffix, String value ) throws Exception {
      multiSelectPane.includeSelection();
   }
   
   
   
   public void actToggleFilter( Request request, String suffix, String value ) throws Exception {
      // The visibility flag is flipped first so the reload that follows runs with the new filter
      // state.
      multiSelectPane.getMultiSelect().toggleFilter();
      multiSelectPane.ensureVisible();
      multiSelectPane.reload();
   }
   
   
   
   public void actPerformFilter( Request request, String suffix, String value ) throws Exception {
      multiSelectPane.performFilter();
      multiSelectPane.ensureVisible();
   }
   
   
   
   public void actRemoveFilter( Request request, String suffix, String value ) throws Exception {
      multiSelectPane.removeFilter();
      multiSelectPane.ensureVisible();
   }

   
   
   public void actClearFilter( Request request, String suffix, String value ) throws Exception {
      multiSelectPane.clearFilter();
      multiSelectPane.ensureVisible();
   }
   
}
