/*
 * Menu action that opens the document of the Flyer module's home folder and is guarded by the
 * FLYER tool ACL key. Its ajax and confirm-on-frontend flags are plain settable properties that
 * start out false.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.access.ToolAcl;
import com.cyteto.v20.locale.LocalizedString;

/** This action shows the home folder of the Flyer component, 
    which is registered with the application as module.
  */  
public class FlyerAction implements Action, ApplicationComponent
{

    public final static LocalizedString CAPTION = new LocalizedString( "Menu", "Files" );


    public final static String ICON = "folder";


    public FlyerAction()
    {

    }


    @Override
    public AccessControlKey getAccessControlKey()
    {
        return ToolAcl.FLYER;
    }

    
    @Override
    public LocalizedString getCaption()
    {
        return CAPTION;
    }
    

    @Override
    public String getIcon()
    {
        return ICON;
    }    
    
    
    /**
     * Any exception from the module lookup or from showing the document is passed to
     * application.show instead of propagating.
     */
    @Override
    public void perform( Application application )
    {
        try
        {
            Flyer flyer = (Flyer) application.getModule( "Flyer" );
            application.show( flyer.home().getDocument() );
        } 
        catch ( Exception ex )
        {
            application.show( ex );
        }
    }
    

	@Override
	public String getGroup() 
	{
		// No menu group is assigned to this action.
		return null;
	}


	@Override
	public String getName()
	{
		return CAPTION.getMessage();
	}


	private boolean ajax = false;
	
	private boolean confirmOnFrontend;
	
	
	@Override
	public boolean getAjax()
	{
		return ajax;
	}
	

	public void setAjax( boolean ajax )
	{
		this.ajax = ajax;
	}
	
	
    @Override
    public boolean getConfirmOnFrontend()
    {
        return confirmOnFrontend;
    }
    
    
    public void setConfirmOnFrontend( boolean confirmOnFrontend )
    {
        this.confirmOnFrontend = confirmOnFrontend;
    }


}
