/*
 * Registers a server collection named ConditionType. It holds one Value per Type constant, in
 * declaration order from True to Special. The Type enum gives the condition kinds that
 * ConditionConfig.getType returns.
 */
package com.cyteto.v20.condition;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class ConditionType
	extends SimpleServerCollection
	implements Startable, ServerComponent {
	
	public enum Type {
		
		True,
		False,
		Negate,
		Compound,
		UnsavedDocument,
		FieldValue,
		MandatoryFields,
		HasFields,
		ItemType,
		AccessControlEntry,
		Query,
		QueryHasResult,
		Sql,
		SqlChangedValue,
		FileExists,
		FeatureAvailable,
	    Special

	}
	
	
	
	public static String NAME = "ConditionType"; 

	
	public ConditionType( ServerCollectionManager serverCollectionManager ) {
	    super( serverCollectionManager, NAME );
	    // Adding a constant to Type adds a collection entry with no further code; renaming one
	    // changes the entry's stored name.
	    for ( Type type : Type.values() ) {
	        add( new Value( type.name() ) );
	    }
	}
	
	
    /**
     * Nothing to do.
     * @see org.picocontainer.Startable#start()
     */
    @Override
    public void start() {
        
    }

    
    /**
     * Nothing to do.
     * @see org.picocontainer.Startable#stop()
     */
    @Override
    public void stop() {
        
    }
	

}
