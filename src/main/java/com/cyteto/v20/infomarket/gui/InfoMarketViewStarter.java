/*
 * Action that looks up the Factory component and shows a newly built InfoMarketView each time
 * perform runs, ignoring its argument.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.infomarket.base.Factory;

/**
 * Action that creates and shows an InfoMarketView.
 */
public class InfoMarketViewStarter extends GeneralAction {
    
    @Override
    public void perform(Object obj) {
        Factory factory = application.getComponentOfType(Factory.class);
        application.show(new InfoMarketView(application, factory));
    }
    
}
