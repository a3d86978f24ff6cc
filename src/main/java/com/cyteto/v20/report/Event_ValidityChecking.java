/*
 * Checks a report document: a null Name is marked as an error, the formulas go through
 * ReportUtils.validateFormulas, and the report is retranslated only when no validity has been
 * recorded by then.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.document.DocumentAction;
import com.cyteto.v20.locale.Loc;

public class Event_ValidityChecking extends DocumentAction {


    public Event_ValidityChecking() {
    }


    @Override
    public void perform() {
        if ( document.getValue( "Name" ).isNull() ) {
            document.markError( "Name", Loc.system( "NotNull" ) );
        }
        ReportUtils.validateFormulas( document );
        if ( document.getValidity() == null ) {
            ReportUtils.retranslateReport( document );
        }
    }

}
