/*
 * Fills a server collection registered under the name 'Locales' with one Value per locale the Java
 * runtime reports, using each locale's toString form such as 'en_US'. The container's start and
 * stop hooks do nothing, so the list is built once, in the constructor.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import java.util.Locale;

import org.picocontainer.Startable;

/**
 * A collection of all locales available in the Java runtime.
 * 
 */
public class Locales extends SimpleServerCollection implements Startable, ServerComponent {

    public static String NAME = "Locales";
    
    public Locales( ServerCollectionManager serverCollectionManager ) {

        super( serverCollectionManager, NAME );
        
        // Create locale table with locales present on server
        Locale [] locales = Locale.getAvailableLocales();
        for ( Locale locale : locales ) {            
            add( new Value( locale.toString() ) );
        }
        
    }
    
    
    @Override
    public void start() {}


    @Override
    public void stop() {}


}
