/*
 * Base for services that keeps the name, description and bound application given at construction
 * and returns them unchanged; subclasses add the actual operations.
 */
package com.cyteto.v20.services;

import com.cyteto.v20.application.Application;

public abstract class AbstractService implements Service {

    private String name = null;
    private String description = null;

    private Application application;

    /**
     * The application is the client session this service works for, as handed to
     * ServiceFactory.createService.
     */
    public AbstractService( String name, String description, Application application ) {
        this.application = application;
        this.name = name;
        this.description = description;
    }

    public Application getApplication() {
        return application;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }


}
