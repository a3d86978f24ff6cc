/*
 * Timeline action that opens the queue tasks view. It supplies that view's ref and caption and a
 * printer icon.
 */
package com.cyteto.v20.queue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

public class QueueTasksAction implements TimelineViewAction {
    
   @Override
   public Gui5Ref getName() {
        
      return( QueueTasksView.REF );

   }

   @Override
   public String getIcon( ActionString actionString ) {
	   
      return( "fff_printer" );
   }

   @Override
   public LocalizeableObject getCaption( Application application, ActionString actionString ) {
	   
      return( QueueTasksView.CAPTION );
   }

   @Override
   public Area getArea( Areas areas, ActionString actionString ) {

      // No area is given for any action string.
      return( null );

   }

   @Override
   public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
	   
      // The shared view instance for the application is refreshed with update before it is
      // returned, so each opening rebuilds its content.
      QueueTasksView view = QueueTasksView.getInstance( application );
      view.update();
      return( view );
   }

}
