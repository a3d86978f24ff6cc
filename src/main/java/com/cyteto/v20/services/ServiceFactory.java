package com.cyteto.v20.services;

import com.cyteto.v20.application.Application;

import org.picocontainer.Startable;

/**
 * Factory to create an instance of a <code>Service</code>
 */
public interface ServiceFactory extends Startable {

    /**
     * The name of the service created with <code>createService()</code>;
     * @return name of service
     */
    String getName();


    /**
     * Description of the service, e.g. to document it somewhere
     * @return description
     */
    String getDescription();


    /**
     * Creates an instance of the service. The service operates on
     * behalf of the given application, which is the client of
     * the service.
     *  
     * @param sourceApplication       the application, the service
     *        is operating for.
     * @return an instance of the service, bound to the source
     *        application. The application is accessible using
     *         <code>Service.getApplication()</code> later.
     */
    Service createService( Application sourceApplication ) 
        throws ServiceException;


}
