/*
 * Shows the view's document in a BorderView with the default document layout. If the view is the
 * current BorderView, gui5 closes it and opens a fresh one; otherwise it is cleared and laid out
 * again in place. Any other view gets a new BorderView shown for the same document.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultDocumentLayout;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.view.BorderView;

public class EditCollection extends GeneralAction {
    
    @Override
    public void perform( Object source ) {
        View view = (View)source;
        Document doc = view.getDocument();
        VisualConfig visualConfig = VisualConfig.getInstance( application );
        
        View currentView = application.getCurrentView();
        // This is a reference comparison, so only the exact current view object is rebuilt or
        // replaced.
        if ( currentView == view
             && currentView instanceof BorderView ) {
            if ( application.gui5() ) {
                application.close( currentView );
                reopen( view, doc, visualConfig );
            } else {
                view.clear();
                new DefaultDocumentLayout(
                        visualConfig )
                        .install( (BorderView)view );
                view.redisplay();
            }
        } else {
            reopen( view, doc, visualConfig );
        }
    }
    
    /**
     * The new BorderView reuses the old view's ref and document. Only the parameter is reassigned,
     * so the old view object is not changed.
     */
    private void reopen( View view, Document doc, VisualConfig visualConfig ) {
        view = new BorderView(
                application,
                view.getRef() );
        view.setDocument( doc );
        new DefaultDocumentLayout(
                visualConfig )
                .install( (BorderView)view );
        application.show( view );
    }
    
}
