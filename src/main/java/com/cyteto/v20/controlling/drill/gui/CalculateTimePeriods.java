/*
 * Menu action whose name and access key both come from CALCULATE_TIME_PERIODS; performing it
 * ignores the application argument and asks the TimePeriodsNode given at construction to calculate
 * its time periods.
 */
package com.cyteto.v20.controlling.drill.gui;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.ControllingAcl;
import com.cyteto.v20.locale.LocalizedString;

public class CalculateTimePeriods extends AbstractAction {

    private TimePeriodsNode timePeriodsNode;

    public CalculateTimePeriods( TimePeriodsNode timePeriodsNode ) {
        super( ControllingAcl.CALCULATE_TIME_PERIODS.getName(),
               "calculator",
               new LocalizedString( "Controlling", "Calculate" ),
               ControllingAcl.CALCULATE_TIME_PERIODS );
        // Kept so that perform can call back into the node that owns this action.
        this.timePeriodsNode = timePeriodsNode;
    }


    @Override
    public void perform( Application application ) {
        timePeriodsNode.calculateTimePeriods();
    }

}
