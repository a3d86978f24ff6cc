/*
 * Runs after a document is deleted and reports the document's Id and client id to the Flyer
 * module's wasDeleted.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentAction;

public class AfterDelete extends DocumentAction {

    @Override
    public void perform() {
        Application application = document.getApplication();
        Flyer flyer = (Flyer)application.getModule( "Flyer" );
        flyer.wasDeleted( document.intValue( "Id" ), document.getClientId() );
    }

}
