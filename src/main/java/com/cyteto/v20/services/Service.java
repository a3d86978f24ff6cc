package com.cyteto.v20.services;

import com.cyteto.v20.application.Application;

/**
 * Base interface for all services. A service performs a certain
 * task on behalf of a given application (session). Services can
 * use all methods provided by BSM. The service is called with
 * the methods it provides and return the method's outputs to
 * its caller ("client"). 
 */
public interface Service {

    /**
     * Name under which the factory of this service is registered.
     */
    String getName();
    
    String getDescription();
    
    /**
     * The application (session) this service acts for, fixed when the service was created.
     */
    Application getApplication();
    
}
