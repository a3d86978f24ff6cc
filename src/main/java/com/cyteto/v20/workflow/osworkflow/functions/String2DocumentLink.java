/*
 * Reads a document key from the transient variable named by "sourceName" and stores it under
 * "targetName" as a Value wrapping a DocumentLink with the type given by the "documentType"
 * argument.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**  
 * Converts a key (String) into a DocumentLink
 *
 */

public class String2DocumentLink implements FunctionProvider 
{
    public void execute( Map transientVars,
                         Map args,
                         PropertySet ps )
        throws WorkflowException
    {
        String documentType = (String) args.get( "documentType" );
        String sourceName = (String) args.get( "sourceName" );
        String targetName = (String) args.get( "targetName" );
        Object value = transientVars.get( sourceName );
        
        if ( value != null )
        {
            // The source must hold a String, or this cast throws ClassCastException.
            String documentKey = (String) value;

            DocumentLink link = new DocumentLink( "Default",
                                                  documentType,
                                                  new Value( documentKey ) );
            // The link is wrapped in a Value, so readers of the target get the same type as in the
            // empty case below.
            transientVars.put( targetName, new Value( link ) );
        }
        else
        {
            // no source value: store a value of type code 8
            transientVars.put( targetName, new Value( Value.DOCUMENT_LINK ) );
        }
    } 
}
