/*
 * Finds an open browse view by build key among the views that the GUI history manager reports as
 * implementing a given class. Each search returns the first match, or null if there is none.
 */
package com.cyteto.v20.gui.browse;

import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.gui.cgi.ServletApplication;

import java.util.Collection;
import java.util.Iterator;

public class BrowseUtils {
    
    /**
     * Find the {@link AreaBrowseView} for given {@link BuildKey}
     */
    public static AreaBrowseView findAreaBrowseView( ServletApplication application, BuildKey baseKey ){
        Collection views = application.getGuiHistoryManager().getViewsImplementing( AreaBrowseView.class );
        Iterator i = views.iterator();
        while( i.hasNext() ){
            AreaBrowseView view = (AreaBrowseView) i.next();
            if( view != null ){
                // Matches on the key of the area's build node, and null entries in the collection
                // are skipped.
                if( view.getArea().getBuildNode().getKey().equals( baseKey ) ){
                    return view;
                }
            }
        }
        return null;
    }
    
    
    public static AbstractBrowseView findBrowseView( ServletApplication application, BuildKey key ){
        Collection views = application.getGuiHistoryManager().getViewsImplementing( AbstractBrowseView.class );
        Iterator i = views.iterator();
        while( i.hasNext() ){
            AbstractBrowseView view = (AbstractBrowseView) i.next();
            // Unlike findAreaBrowseView, this matches the currently browsed object, so a view
            // counts only while its current entry is a BuildNode with that key.
            if( view != null && view.getCurrent() instanceof BuildNode ){
                if( view != null ){
                    if( ((BuildNode)view.getCurrent()).getKey().equals( key ) ){
                        return view;
                    }
                }
            }
        }
        return null;
    }

}
