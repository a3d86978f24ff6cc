/*
 * Restlet application entry point that builds the base application from a new BsmAppConfig.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.rest.bsm.BsmAppConfig;

public class BsmRestletApplication extends BaseRestletApplication {

    public BsmRestletApplication() throws SecurityException, NoSuchMethodException {
        super( new BsmAppConfig() );
    }

}
