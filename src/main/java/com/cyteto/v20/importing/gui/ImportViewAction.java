/*
 * Registers the import screen as a timeline action in the admin area and reuses the view's
 * reference, icon and caption constants. createView fetches the configuration container, importer
 * and provider container from the application's components by type. It builds the view with these,
 * with no fixed configuration and no post-processor. If the view cannot create its upload
 * directory, the IOException is logged and null is returned in place of a view.
 */
package com.cyteto.v20.importing.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.importing.ImportConfigContainer;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.locale.LocalizeableObject;

import java.io.IOException;

public class ImportViewAction implements TimelineViewAction {
    
    
    @Override
    public Gui5Ref getName() {
        
        return ImportView.REF;
        
    }

    
    
    @Override
    public String getIcon( ActionString ref ) {

        return ImportView.ICON;
        
    }

    
    
    @Override
    public LocalizeableObject getCaption( Application application, ActionString ref ) {
        
        return ImportView.CAPTION;
        
    }


    
    @Override
    public Area getArea( Areas areas, ActionString ref ) {
     
        // The area is fixed; neither the areas argument nor the action string affects it.
        return Areas.getAdminArea(); 
        
    }

 

    @Override
    public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {

        ImportConfigContainer importConfigs = application.getComponentOfType( ImportConfigContainer.class );
        
        Importer importer = application.getComponentOfType( Importer.class );
        
        ProviderContainer providerContainer = application.getComponentOfType( ProviderContainer.class );
        
        
        ImportView importView = null;
        
        // Only IOException is caught; the RuntimeException that the view throws when its
        // definition file fails to load propagates.
        try {
        
            // Constructing the view also shows it, because the constructor ends with
            // application.show.
            importView = new ImportView( application,
                                         importConfigs,
                                         importer,
                                         providerContainer );
            
        } catch( IOException ex ) {
            
            application.log( ex, "could not create view '" + ImportView.REF + "'" );
            
        }
        
        return importView;
        
    }


}
