/*
 * Records arrival and departure times as periods. A come inside an existing period is ignored;
 * otherwise it opens a period that starts and ends at that time. A leave moves the end of the
 * period containing the time, or else the end of the last period in list order that ends before
 * it. The copy constructor clones the period Vector shallowly, so the period objects stay shared.
 */
package com.cyteto.v20.util;

import java.util.Vector;

public class ComeAndGoModel extends TimePeriods {

    public ComeAndGoModel() {}

    public ComeAndGoModel( TimePeriods timePeriods ) {
        this.periods = (Vector)timePeriods.periods.clone();
    }

    public void come( DateTime time ) {
        for ( int i = 0; i < periodCount(); i++ ) {
            if ( getPeriod( i ).isInside( time ) ) return;
        }
        add( new TimePeriod( time, time ) );
    }

    public TimePeriod leave( DateTime time ) {
        if ( periodCount() == 0 ) return null;
        for ( int i = 0; i < periodCount(); i++ ) {
            if ( getPeriod( i ).isInside( time ) ) {
                getPeriod( i ).setEnd( time );
                return getPeriod( time );
            }
        }
        TimePeriod previousPeriod = null;
        // Searches from the last period backwards and takes the first one whose end lies before
        // the time.
        for ( int i = periodCount() - 1; i >= 0; i-- ) {
            if ( time.compare( getPeriod( i ).getEnd() ) > 0 ) {
                previousPeriod = getPeriod( i );
                break;
            }
        }
        if ( previousPeriod != null ) previousPeriod.setEnd( time );
        return getPeriod( time );
    }

}
