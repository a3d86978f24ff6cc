/*
 * Reloads the server configuration, with a confirmation step when a plain reload is refused. If
 * reload succeeds, the user is told to log in again. Otherwise a dialog is shown that is wired to
 * an ActionListenerHelper around this action, and forceReloadOK and forceReloadCancel handle its
 * outcome.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringList;

import java.awt.event.ActionEvent;

public class ReloadServerAction extends AbstractAction
{

    /**
     * Helper built around this instance and handed to the confirmation dialog as its listener.
     */
    private ActionListenerHelper actions = new ActionListenerHelper( this );
    

	public ReloadServerAction()
    {
        super( StandardsAcl.RELOAD_SERVER.getName(),
            "reload",
            new LocalizedString( "Menu", "ReloadServerConfiguration" ),
            StandardsAcl.RELOAD_SERVER );
    }

    
    public void perform( Application application )
    {
    	if ( Server.getServer().reload( 10000L ) ) {
    	    showLogoutMessage( application );
    	}
    	else
    	{
    	    // Lines are joined with "\n", and the empty entries become blank lines between
    	    // paragraphs.
    	    StringList message = new StringList( "\n" );
    	    
            message.add( application.getCaption( "System", "Reload currently not possible due to a background action running" ) );
            message.add( "" );
            message.add( application.getCaption( "System", "You can force a reload, but there might occur problems which may lead to server stop." ) );
            message.add( "" );
            message.add( application.getCaption( "System", "Do you really want to force a reload of server configuration?" ) );
            message.add( "" );
    	    
    	    final SimpleInputDialog confirmForceReload =
    	        new SimpleInputDialog( message.toString(),
    	            new DocumentImpl( application ),
    	            actions,
    	            "ForceReload", "ForceReload" );
    	    application.show( confirmForceReload );
    	}
    	
    }

    
    private void showLogoutMessage( Application application )
    {
        application.showMessage(
            application.getCaption( "Log out and log in again for the changes to take effect." ) );
    }

    
    public void forceReloadOK(
    	ActionEvent actionEvent,
	    View view )
    {
        // Calls reloadImpl directly, not reload, then closes the dialog view and shows the same
        // message as a successful reload.
        Server.getServer().reloadImpl();
        view.getApplication().close( view );
        showLogoutMessage( view.getApplication() );
    }
   
    
    public void forceReloadCancel(
    	ActionEvent actionEvent,
	    View view )
    {
        // Cancel only closes the dialog; the configuration is not reloaded.
        view.getApplication().close( view );
    }   
    
}
