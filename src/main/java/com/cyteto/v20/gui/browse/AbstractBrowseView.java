/*
 * Base for views that browse a tree of Browseable objects. The constructor loads a view definition
 * and takes the caption and icon from the base object. It then hands a new SimpleBrowseContext to
 * the component named "Browse". browse and up change that shared context and then redisplay the
 * view.
 */
package com.cyteto.v20.gui.browse;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.BrowseComponent;

import java.io.IOException;

public abstract class AbstractBrowseView extends View {
    
    private BrowseContext browseContext;
    
    public AbstractBrowseView( Application application, Browseable base ) {
        super( application, new Gui5Ref( "Browse", base.getName() ) );
        
        try {
            // getRavFileName is called here, inside the superclass constructor and before subclass
            // fields are initialized, so implementations must return a value that needs no
            // instance state.
            RapidView rapidView = new RapidView( application, this, getRavFileName() );
            rapidView.install(this);
        } catch (IOException ex){
            application.log(ex);
            throw new RuntimeException("Cannot load view definition file '" + getRavFileName() + "'");
        }
        
        getDocument(true);
        
        setCaption( base.getCaption().toString( application ) );
        setIcon( base.getIcon() );
        
        browseContext = new SimpleBrowseContext( base );
        ((BrowseComponent)get( "Browse" )).setBrowseContext( browseContext );
    }
    

    protected abstract String getRavFileName();
    
    public Browseable getBase(){
        return browseContext.getBase();
    }
    
    public Browseable getCurrent(){
        return browseContext.getCurrent();
    }
    
    public void browse( Browseable browseable ){
        browseContext.browse( browseable );
        redisplay();
    }
    
    public void up( int steps ){
        browseContext.up( steps );
        redisplay();
    }

}
