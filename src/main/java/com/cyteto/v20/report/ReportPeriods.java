/*
 * Collects the distinct time periods gathered during one transaction, kept as a single instance
 * per transaction stored under the class name.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.util.TimePeriod;

import java.util.HashSet;
import java.util.Set;

public class ReportPeriods {

    private static String KEY = ReportPeriods.class.getName();


    public static ReportPeriods getInstance(
        Transaction currentTransaction,
        boolean create
    ) {
        // With create false a missing entry yields null, so callers must handle null.
        ReportPeriods reportPeriods = (ReportPeriods) currentTransaction.get( KEY );
        if ( reportPeriods == null && create ) {
            reportPeriods = new ReportPeriods();
            currentTransaction.put( KEY, reportPeriods );
        }
        return reportPeriods;
    }

    /**
     * The set drops repeated periods that TimePeriod considers equal.
     */
    private Set<TimePeriod> timePeriods = new HashSet<>();

    public void add( TimePeriod timePeriod ) {
        this.timePeriods.add( timePeriod );
    }

    public Set<TimePeriod> getTimePeriods() {
        // Returns the live set, so callers see and can change the stored periods.
        return timePeriods;
    }

}
