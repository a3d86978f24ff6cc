/*
 * Runs ReportUtils.afterSave on the document this action is performed for.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.document.DocumentAction;

public class Event_AfterSave extends DocumentAction {

    @Override
    public void perform() {
        ReportUtils.afterSave( document );
    }

}
