package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.Serializable;

public class DefaultViewActionListener implements ExtendedActionListener, Serializable
{

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Protected so subclasses can use the same dispatcher; the helper looks up handler methods on
	 * this instance.
	 */
	protected ActionListenerHelper actionHelper = new ActionListenerHelper( this ); 
	
	
    public void actionPerformed( ActionEvent actionEvent )
    throws Exception
    {
		actionHelper.handle( actionEvent );
    }

    
    /**
     * Checks whether the working document of the given view is not new.
     * 
     * @param view
     */
    protected boolean checkNotNew( View view )
    {
        // State 0 counts as new; any other value passes.
        return view.getDocument().getState() != Document.NEW; 
    }
    
    
    public static boolean checkSaved( View view )
    {
        // Only state 1 counts as saved; any other state shows the dialog and returns false.
        if ( view.getDocument().getState() != Document.SAVED ) 
        {
            view.showDialog( new ViewDialog( ViewDialog.WARNING,
                view.getApplication().getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
            return false;
        }

        return true;
    }

    
    
    /**
     * Displays a flyer without allowing file uploads.
     * 
     * @param actionEvent
     * @param view
     * @param file
     * @throws Exception
     */
    public void flyer( ActionEvent actionEvent, View view, String file )
        throws Exception
    {
        FieldFlyerUtils.showFlyer( view, file, false );
    }

    
    /**
     * Displays a flyer with allowing file uploads.
     * 
     * @param actionEvent
     * @param view
     * @param file
     * @throws Exception
     */
    public void flyerUpload( ActionEvent actionEvent, View view, String file )
        throws Exception
    {
        FieldFlyerUtils.showFlyer( view, file, true );
    }
    
}
