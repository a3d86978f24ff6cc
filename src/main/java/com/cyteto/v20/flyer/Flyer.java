/*
 * Exposes the Flyer file storage as an application module named Flyer, forwarding folder lookups,
 * folder views, configuration and datastore access to a FlyerOne instance built in the
 * constructor. It also purges the storage of deleted folders, and getInstance retrieves the module
 * from an application by name.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Module;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.index.OfflineIndex;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.autonumber.AutoNumbers;

public class Flyer implements Module
{

	/**
	 * Holds the same text that getName returns and getInstance looks up.
	 */
	public final static String APPLICATION_ID = "Flyer";

    private FlyerOne flyerOne;


    /**
     * A Server application is replaced by a ComponentApplication for the same client id before
     * FlyerOne is built, so FlyerOne never receives the Server itself.
     */
    public Flyer( Application application, 
    		      DocumentBasedFlyerConfig config,
    		      AutoNumbers autoNumbers )
    {
        if ( application instanceof Server )
        {
            application = new ComponentApplication( application.getClientId() );
        }
    	flyerOne = new FlyerOne( application, config, autoNumbers );
    }


    public Folder home()
    {
    	return flyerOne.home();
    }


    public Folder getRoot()
    {
    	return flyerOne.getRoot();
    }


    public Folder getFolder( int id )
    {
    	return flyerOne.getFolder( id );
    }


    public Folder getFolder( Path path, Document document, boolean create )
    		throws QuotaException,
    			   ApplicationException,
    			   DatastoreException
    {
    	return flyerOne.getFolder( path, document, create );
    }
    
    
    public Folder getFolderOld( Path path, Document document, boolean create )
    		throws QuotaExceededException,
    			   ApplicationException,
    			   DatastoreException
    {
    	return flyerOne.getFolderOld( path, document, create );
    }
    

    public String getFilesRoot()
    {
    	return flyerOne.getFilesRoot();
    }


    public Datastore getDatastore()
    {
    	return flyerOne.getDatastore();
    }


    public void showHome( Application application )
    {
    	flyerOne.showHome( application );
    }


    public Folder mkdirs( Path path )
    		throws QuotaException
    {
    	return flyerOne.mkdirs( path );
    }


    public View getFolderView( Document document )
    		throws AccessException,
    			   ApplicationException,
    			   DatastoreException,
    			   QuotaException
    {
    	return flyerOne.getFolderView( document );
    }


    public Folder getFolder( Document document )
    		throws AccessException,
    			   ApplicationException,
    			   DatastoreException,
    			   QuotaException
    {
    	return flyerOne.getFolder( document );
    }


    /**
     * This two-argument form always turns access control on.
     */
    public Folder getFolder( Document document, boolean create )
    		throws AccessException,
    			   ApplicationException,
    			   DatastoreException,
    			   QuotaException
    {
    	return flyerOne.getFolder( document, create, true );
    }


    public Folder getFolder( Document document, 
    		                 boolean create,
    		                 boolean useAccessControl )
    		throws AccessException,
    			   ApplicationException,
    			   DatastoreException,
    			   QuotaException
    {
    	return flyerOne.getFolder( document, create, useAccessControl );
    }


    public FlyerConfig getFlyerConfig()
    {
    	return flyerOne.getFlyerConfig();
    }


	public FlyerOne getFlyerOne()
	{
		return flyerOne;
	}
	
	
	/**
	 * Purges the file system of a deleted folder, looked up by the folder id formatted as text and
	 * by the client id. A missing file system is skipped, and any exception is reported through
	 * BSM.fatal rather than thrown. Regeneration of the offline index is scheduled in every case,
	 * including after a failure.
	 */
	public void wasDeleted( int folderId, String clientId )
	{
		try
		{
			FileSystem fileSystem = 
					flyerOne.getBackend().getFilesystem( 
							                NumberUtils.formatInt( folderId ), 
							                clientId, 
							                false );
			if ( fileSystem != null )
			{
				fileSystem.purge();
			}
		}
		catch ( Exception ex )
		{
			BSM.fatal( ex, "Error while deleting flyer folder id: '" + folderId + "'" );
		}
		OfflineIndex.sheduleRegenerate();
	}


    @Override
	public String getName()
	{
        return "Flyer"; 
	}
    
    
    /**
     * Returns the module registered under the name Flyer; a module of another type under that name
     * fails the cast.
     */
    public static Flyer getInstance( Application application )
    {
        return (Flyer) application.getModule( "Flyer" );
    }
    
    
    public Iterable< Folder > getFoldersForName( String name,
    		                                     Comparator.Type operator,
    		                                     boolean useAccessControl )
    {
    	return flyerOne.getFoldersForName( name, operator, useAccessControl );
    }

}
