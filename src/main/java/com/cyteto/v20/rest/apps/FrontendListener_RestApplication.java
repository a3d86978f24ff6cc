/*
 * Handles the frontend action that issues an application key for the application shown in the
 * current view.
 */
package com.cyteto.v20.rest.apps;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;

import java.awt.event.ActionEvent;

public class FrontendListener_RestApplication extends DefaultViewActionListener {
    

    private static final long serialVersionUID = 1 ;
	
	
    /**
     * Takes the ApplicationId from the view's document and shows a freshly signed key under a
     * localized label. Earlier keys for the same id still pass isValid while the secret is
     * unchanged, since validation checks only the signature, the subject and the active flag.
     */
    public void createApplicationKey( ActionEvent actionEvent, View view ) throws Exception {
		
	Application application = view.getApplication();
	Document restletApplicationDocument = view.getDocument();
	String applicationId = restletApplicationDocument.stringValue( "ApplicationId" );
	String applicationKey = ApplicationKeys.createKey( applicationId );
	String message = Loc.name( "ApplicationKey" ).toString( application ) + ":<br><br><pre>" + applicationKey + "</pre>";
	application.showMessage( message );

    }
	
    
}
