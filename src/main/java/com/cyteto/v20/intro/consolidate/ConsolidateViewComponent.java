/*
 * Looks up the application's ConsolidateView component and shows it when this component is
 * constructed; the constructor does all the work and nothing is kept.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.infomarket.base.Factory;

public class ConsolidateViewComponent implements ApplicationComponent,
        InstantiatingComponent {
    
    
    public ConsolidateViewComponent( Application app, Factory factory ) {

        ConsolidateView view = app.getComponentOfType( ConsolidateView.class );
        
        app.show( view );
        
    }
    
    
}
