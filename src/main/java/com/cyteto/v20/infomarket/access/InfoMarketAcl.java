/*
 * Defines the access-control keys and action names for the InfoMarket module. The INFOMARKET key
 * hangs under ComponentsAcl.MODULES, and the other three keys are its children.
 */
package com.cyteto.v20.infomarket.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.components.access.ComponentsAcl;
import com.cyteto.v20.locale.LocalizedString;

public interface InfoMarketAcl {

    /**
     * Root key, and the parent of every other key in this interface, so rights on the module sit
     * above rights on its features.
     */
    public final static AccessControlKey INFOMARKET =
            new SimpleKey( ComponentsAcl.MODULES, "infomarket", 
                    new LocalizedString( "InfoMarket", "Infomarket" ) );
 
    public final static AccessControlKey STATISTICS =
            new SimpleKey( INFOMARKET, "Statistics", 
                    new LocalizedString( "InfoMarket", "Statistics" ) );
  
    
    public final static AccessControlKey EDIT_CATEGORIES =
            new SimpleKey( INFOMARKET, "EditCategories",
                    new LocalizedString( "InfoMarket", "EditCategories" ) );
    

    public final static AccessControlKey INFO_NODE_ADMIN =
            new SimpleKey( INFOMARKET, "InfonodeAdmin",
                    new LocalizedString( "InfoMarket", "InfonodeAdmin" ) );
    

    /**
     * Action names are separate strings from the key names, for example "InfoMarket_Statistics"
     * here against "Statistics" in STATISTICS.
     */
    public final static String ACTION_STATISTICS = "InfoMarket_Statistics";
    public final static String ACTION_EDIT_CATEGORIES = "InfoMarket_EditCategories";
    public final static String ACTION_INFO_NODE_ADMIN = "InfonodeAdmin";

}
