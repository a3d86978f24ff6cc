/*
 * Appends the transient variable named by the "valueName" argument to the collection stored under
 * the "collectionName" argument, creating that collection when needed, and writes the collection
 * back under the same name.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**  
 * Adds a transient {@link Value} to a transient collection, creating the
 * collection if it does not exist yet.
 *
 */

public class Add2Collection implements FunctionProvider,
                                               WorkflowStandards
{
    public void execute( Map transientVars,
                         Map args,
                         PropertySet ps )
        throws WorkflowException
    {
        String valueName = (String) args.get( "valueName" );
        String collectionName = (String) args.get( "collectionName" );
        // Without a collection name the function does nothing.
        if ( collectionName != null )
        {
            Collection collection = new ArrayList();
            Object value = transientVars.get( valueName );
            Object target = transientVars.get( collectionName );
            // Anything other than a Collection under that name is replaced by the new empty list.
            if ( target != null && target instanceof Collection )
            {
                collection = (Collection) target;
            }
            // Values that are absent or not a Value are skipped, but the collection is still
            // stored, so a first call with a missing value leaves an empty list.
            if ( value != null && value instanceof Value )
            {
                collection.add((Value) value );
            }
            transientVars.put( collectionName, collection );
        }
    }
}
