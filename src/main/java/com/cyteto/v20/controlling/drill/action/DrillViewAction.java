/*
 * Defines a menu action keyed "drill", captioned "Drill down" in the Controlling texts and guarded
 * by the DRILL_VIEW access key; performing it only writes to the application log.
 */
package com.cyteto.v20.controlling.drill.action;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.ControllingAcl;
import com.cyteto.v20.locale.LocalizedString;

public class DrillViewAction extends AbstractAction {

    public DrillViewAction() {
        super( "drill",
               "drill",
               new LocalizedString( "Controlling", "Drill down" ),
               ControllingAcl.DRILL_VIEW );
    }

    @Override
    public void perform( Application application ) {
        application.log( "********************************** ???" );
    }

}
