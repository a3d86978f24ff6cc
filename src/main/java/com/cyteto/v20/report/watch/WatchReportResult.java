/*
 * Pairs the preview view with the watch results it was built from. It stores the caller's list as
 * given, so later changes to that list show through getWatchResults.
 */
package com.cyteto.v20.report.watch;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.watch.WatchResult;

import java.util.List;

public class WatchReportResult extends ReportResult {

    private List<WatchResult> watchResults;

    public WatchReportResult(View resultView, List<WatchResult> watchResults) {
        super(resultView);
        this.watchResults = watchResults;
    }


    public List<WatchResult> getWatchResults() {
        return watchResults;
    }

}
