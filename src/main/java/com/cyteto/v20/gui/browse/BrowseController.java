/*
 * Handles the browse component's actions. Selecting a child runs that child's Action. History and
 * up actions shrink the shared BrowseContext through the owning AbstractBrowseView, so the view
 * also redisplays.
 */
package com.cyteto.v20.gui.browse;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractController;

/**
 * Controller for browse facility; should be part of a Controller object.
 */
public class BrowseController extends AbstractController {
    
    private BrowseContext browseContext;
    private View view;

    public BrowseController(ServletApplication application, View view, BrowseContext browseContext ){
        super( application, ServletApplication.LATE_PERFORMER );
        this.view = view;
        this.browseContext = browseContext;
    }
    
    public void preHandle() {
    }

    public boolean isPreHandle( String suffix ) {
        return false;
    }

    /**
     * Every suffix goes to the action handlers; none is treated as a pre or post handle.
     */
    public boolean isHandle( String suffix ) {
        return true;
    }

    public boolean isPostHandle( String suffix ) {
        return false;
    }
    
    
    // -----
    //
    // Action handlers below this point
    //
    // -----
    
    public void actBrowseSelect( Request request, String suffix, String value ){
        // The suffix is the child's name under the current browseable, and the entry's action is
        // run only when it has one.
        Browseable entry = browseContext.getCurrent().getChild( suffix );
        Action action = entry.getAction();
        if( action != null )
            action.perform( application );
    }
    
    public void actHistorySelect( Request request, String suffix, String value ){
        if( view instanceof AbstractBrowseView ){
            // The suffix is the clicked entry's index in history order, base first. With four
            // entries and index 1, stepsUp is 4 - (1 + 1) = 2, which leaves that entry current.
            int stepsUp = browseContext.getHistorySize() - ( Value.toInt( suffix ) + 1 );
            ((AbstractBrowseView) view).up( stepsUp );
        }
    }
    
    public void actUp( Request request, String suffix, String value ){
        if( view instanceof AbstractBrowseView ){
            ((AbstractBrowseView) view).up( 1 );
        }
    }
    
}
