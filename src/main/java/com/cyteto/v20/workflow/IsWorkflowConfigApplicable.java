/*
 * Publishes a server collection under a fixed name whose entries are built from the Criteron
 * constants, so the available choices always follow the enum.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class IsWorkflowConfigApplicable
    extends SimpleServerCollection
    implements Startable,
               ServerComponent {
    
    public final static String COLLECTION_NAME =
                                      "IsWorkflowConfigApplicable";
    
    /**
     * Each constant's name becomes one entry in the collection, so adding, renaming or reordering
     * a constant changes what the constructor adds.
     */
    public enum Criteron {
        
        None,
        Unit,
        Group,
        Custom;
        
    }
    
    
    public IsWorkflowConfigApplicable(
                   ServerCollectionManager serverCollectionManager ) {
        
        super( serverCollectionManager, COLLECTION_NAME );
        
        Criteron[] tpes = Criteron.values();
        for (Criteron t : tpes) {
            add( new Value( t.name() ) );
        }
        
    }


    /**
     * All entries are added in the constructor, so neither lifecycle hook has any work left to do.
     */
    public void start() {
    }


    public void stop() {
    }
    
}
