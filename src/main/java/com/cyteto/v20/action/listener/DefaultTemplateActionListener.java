/*
 * Listener that hands every event to an ActionListenerHelper built around itself. It also offers a
 * document validity check and helpers that mark fields with errors or warnings.
 */
package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

public class DefaultTemplateActionListener implements ExtendedActionListener
{

	private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
	
    public void actionPerformed( ActionEvent actionEvent )
    throws Exception
    {
        actionHelper.handle( actionEvent );
    }

        
    /**
     * Returns true only when neither the validator nor the document yields a validity. Otherwise
     * the combined validity is stored on the document and false is returned.
     */
    public boolean validityChecking( ActionEvent actionEvent, Document doc )
    {
        
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( doc );

        // Clears the stored validity before the result is written back, so the document ends
        // holding either nothing or the combined validity.
        doc.setValidity( null );
        if ( validity == null )
        {
        	validity = doc.getValidity();
        }
        else
        {
	        validity.add( doc.getValidity() );
        }
        
        if ( validity != null )
        {
        	doc.setValidity( validity );
            return false;
        }

        return true;
    }

    
    /**
     * Set a new invalidity
     * 
     * @param document
     * @param fieldName
     * @param message
     */
    protected DocumentValidity invalidate( Document document, DocumentValidity previousValidity, String fieldName, LocalizedString message )
    {
    	// The result comes from the document's markError; previousValidity is not consulted.
    	return document.markError( fieldName, message );
    }

    
    /**
     * Set a new warning
     * 
     * @param document
     * @param fieldName
     * @param message
     */
    protected DocumentValidity warn( Document document, DocumentValidity previousValidity, String fieldName, LocalizedString message )
    {
    	// Like invalidate, but the result comes from the document's markWarning.
    	return document.markWarning( fieldName, message );
    }

}
