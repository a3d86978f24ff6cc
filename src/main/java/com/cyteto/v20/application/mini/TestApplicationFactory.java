package com.cyteto.v20.application.mini;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.ApplicationFactory;

/**
 *
 *  To be used with {@link com.cyteto.v20.multiclient.ClientManager} during unit tests.
 *
 */
public class TestApplicationFactory implements ApplicationFactory {


    /**
     * One application is shared by every client. Neither the client id nor the user changes which
     * instance create returns.
     */
    private Application application;


    public TestApplicationFactory( Application application ) {
        this.application = application;
    }


    /**
     *
     *  Returns the saved application instance.
     *
     */
    @Override
    public Application create( String clientId ) {
        return application;
    }


    /**
     *
     *  Returns the saved application instance.
     *
     */
    @Override
    public Application create( User workflowUser ) {
        return application;
    }


}
