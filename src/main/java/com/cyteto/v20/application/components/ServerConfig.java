/*
 * Holds three component repositories, one each for server, client and application level, all
 * created with the object. It also resolves file names through Fullname.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.impl.BSMApplicationComponentRepository;
import com.cyteto.v20.application.components.impl.BSMClientComponentRepository;
import com.cyteto.v20.application.components.impl.BSMServerComponentRepository;

import java.io.Serializable;

/**
 * The server part of the BSM config.
 */
public class ServerConfig
	implements Serializable
{
	
	private static final long serialVersionUID = 1L;


	/**
	 * Each repository is a fixed BSM implementation created at construction, and the class has no
	 * setters, so each getter keeps returning the same instance.
	 */
	private ComponentRepository serverComponents =
			new BSMServerComponentRepository();
    
    private ComponentRepository clientComponents =
    		new BSMClientComponentRepository();
        
    private ComponentRepository applicationComponents =
    		new BSMApplicationComponentRepository();

    
	public ComponentRepository getServerComponents()
	{
		return serverComponents;
	}
	
    
	public ComponentRepository getClientComponents()
	{
		return clientComponents;
	}
	
    
	public ComponentRepository getApplicationComponents()
	{
		return applicationComponents;
	}
	
	
	public String fullname( String fileName )
	{
		// Gives the same result as calling Fullname.fullname with the given name.
		return Fullname.fullname( fileName );
	}

}
