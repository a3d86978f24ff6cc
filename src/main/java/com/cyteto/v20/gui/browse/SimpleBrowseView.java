/*
 * Simplest browse view. It supplies a fixed view definition name, held in a constant because the
 * superclass constructor asks for it, and routes its actions through an ActionListenerHelper.
 */
package com.cyteto.v20.gui.browse;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.ActionListenerHelper;

public class SimpleBrowseView extends AbstractBrowseView {
    
    private static final String RAV_FILE = "SimpleBrowseView.rav";
    
    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
    
    /**
     * Constructor
     * 
     * @param base Base object to browse up from
     */
    public SimpleBrowseView( Application application, Browseable base ){
        super( application, base );
        setActionListener( actionHelper );
    }

    protected String getRavFileName() {
        return RAV_FILE;
    }

}
