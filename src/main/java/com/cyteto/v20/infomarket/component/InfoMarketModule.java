/*
 * Registers InfoMarket as an application module, built from the given InfoMarketConfig.
 */
package com.cyteto.v20.infomarket.component;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.base.InfoMarketImpl;

public class InfoMarketModule
        extends SimpleModule
{

    public final static String MODULE_NAME = "InfoMarket";


    public InfoMarketModule( Application application,
                             InfoMarketConfig config ) {
        super(application, config);

        // Runs after SimpleModule has received the config, handing the same config to
        // InfoMarketImpl through a static method.
        InfoMarketImpl.setAccessRights( config );
    }


}
