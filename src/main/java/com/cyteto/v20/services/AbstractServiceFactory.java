/*
 * Base factory that keeps a required name and an optional description, leaves creating services to
 * subclasses, and adds or removes itself in the Services registry when the container starts or
 * stops it.
 */
package com.cyteto.v20.services;

import com.cyteto.v20.application.Application;

public abstract class AbstractServiceFactory implements ServiceFactory {

    private String name = null;
    private String description = null;

    public AbstractServiceFactory( String name, String description ) {
        if ( name == null ) {
            throw new IllegalArgumentException( "null argument" );
        }
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public abstract Service createService( Application sourceApplication )
        throws ServiceException;

    /**
     * Services skips a blank or already taken name with only a warning, so start still returns
     * normally when this factory does not become reachable.
     */
    public void start() {
        Services.getInstance().registerService( this );
    }

    public void stop() {
        Services.getInstance().unregisterService( this );
    }

}
